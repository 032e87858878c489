/**
 * Runs an A* search between two cells of a row-major byte grid, where a cell is passable only if
 * its byte ANDed with blockMask is zero. init stores the grid and costs and allocates 800-entry
 * work arrays, so width*height must stay within 800; findPath then writes the route into path,
 * which the getters read. Open cells sit in a linked list sorted by g+h, and a change of direction
 * adds turnCost. release and reset drop the work arrays but keep path and width.
 */
final class PathFinder {
    /**
     * (dx, dy) pairs per direction index: 0 (0,-1), 1 (0,+1), 2 (-1,0), 3 (+1,0), then diagonals 4
     * (-1,-1), 5 (+1,-1), 6 (-1,+1), 7 (+1,+1); neighborCount 4 uses only the first four.
     */
    private static int[] neighborOffsets;
    /**
     * Cell each cell was reached from; -1 for the start, which ends the walk back from the goal.
     */
    private short[] parents;
    /**
     * Open-list links: following prevInOpen from openHead leads toward higher g+h, and a cell with
     * both links -1 that is not openHead is outside the list.
     */
    private short[] nextInOpen;
    private short[] prevInOpen;
    /**
     * Cost so far; 0 until the cell is reached, and -1 marks a closed cell.
     */
    private short[] gCost;
    private short[] hCost;
    private int straightCost;
    private int diagonalCost;
    private int turnCost;
    private int neighborCount;
    private int width;
    private int height;
    private byte[] grid;
    private int blockMask;
    /**
     * Flat cell indices from the goal at index 0 back to the start; pathLength is the last used
     * index, -1 when no path was found.
     */
    private short[] path;
    private int pathLength;
    private int openHead;
    private boolean initialized;

    static {
        int[] offsets = new int[16];
        offsets[0] = 0;
        offsets[1] = -1;
        offsets[2] = 0;
        offsets[3] = 1;
        offsets[4] = -1;
        offsets[5] = 0;
        offsets[6] = 1;
        offsets[7] = 0;
        offsets[8] = -1;
        offsets[9] = -1;
        offsets[10] = 1;
        offsets[11] = -1;
        offsets[12] = -1;
        offsets[13] = 1;
        offsets[14] = 1;
        offsets[15] = 1;
        neighborOffsets = offsets;
    }

    public PathFinder() {
        this.initialized = false;
    }

    public final void init(int width, int height, byte[] grid, int straightCost, int diagonalCost, int turnCost, int neighborCount, int blockMask) {
        this.width = width;
        this.height = height;
        this.grid = grid;
        this.blockMask = blockMask;
        this.straightCost = straightCost;
        this.diagonalCost = diagonalCost;
        this.turnCost = turnCost;
        this.neighborCount = neighborCount;
        this.parents = new short[800];
        this.nextInOpen = new short[800];
        this.prevInOpen = new short[800];
        this.gCost = new short[800];
        this.hCost = new short[800];
        this.openHead = -1;
        this.path = new short[800];
        this.pathLength = -1;
        this.initialized = true;
    }

    /**
     * startDir counts as the direction of the move into the start cell, so a first step that way
     * pays no turn cost.
     */
    public final void findPath(int startX, int startY, int startDir, int endX, int endY) {
        int width = this.width;
        int height = this.height;
        for (int i = 0; i < 800; i++) {
            this.parents[i] = -1;
            this.nextInOpen[i] = -1;
            this.prevInOpen[i] = -1;
            this.gCost[i] = 0;
            this.hCost[i] = 0;
            this.path[i] = 0;
        }
        this.openHead = -1;
        int node = (startY * width) + startX;
        int lastDir = startDir;
        while (node != -1) {
            // g is read before the cell is marked closed with -1.
            removeFromOpen(node);
            short nodeG = this.gCost[node];
            this.gCost[node] = -1;
            this.hCost[node] = -1;
            int curX = node % width;
            int curY = node / width;
            // The loop ends here on the goal; if the open list empties first, node becomes -1 and
            // the search fails.
            if (curX == endX && curY == endY) {
                break;
            }
            for (int d = 0; d < this.neighborCount; d++) {
                int nx = curX + neighborOffsets[d << 1];
                int ny = curY + neighborOffsets[(d << 1) + 1];
                if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                    int nIdx = (ny * width) + nx;
                    if (this.gCost[nIdx] != -1) {
                        int moveCost = d < 4 ? this.straightCost : this.diagonalCost;
                        // A diagonal checks the two straight cells beside its corner; d 4 (-1,-1)
                        // checks the left cell and the cell above.
                        if (d >= 4) {
                            boolean block = false;
                            switch (d) {
                                case 4:
                                    block = ((this.grid[(curY * this.width) + (curX - 1)] & this.blockMask) != 0) || ((this.grid[((curY - 1) * this.width) + curX] & this.blockMask) != 0);
                                    break;
                                case 5:
                                    block = ((this.grid[(curY * this.width) + (curX + 1)] & this.blockMask) != 0) || ((this.grid[((curY - 1) * this.width) + curX] & this.blockMask) != 0);
                                    break;
                                case 6:
                                    block = ((this.grid[(curY * this.width) + (curX - 1)] & this.blockMask) != 0) || ((this.grid[((curY + 1) * this.width) + curX] & this.blockMask) != 0);
                                    break;
                                case 7:
                                    block = ((this.grid[(curY * this.width) + (curX + 1)] & this.blockMask) != 0) || ((this.grid[((curY + 1) * this.width) + curX] & this.blockMask) != 0);
                                    break;
                            }
                            // Diagonal moves may not cut past a blocked corner
                            if (block) {
                                continue;
                            }
                        }
                        if ((this.grid[(ny * this.width) + nx] & this.blockMask) == 0) {
                            int tentativeG = nodeG + moveCost + (lastDir == d ? 0 : this.turnCost);
                            int dx = Math.abs(nx - endX);
                            int dy = Math.abs(ny - endY);
                            // Manhattan distance for 4 directions; otherwise diagonal steps on the
                            // shorter axis plus straight steps for the rest, e.g. dx 3, dy 1,
                            // straight 10, diagonal 14 gives 14 + 20 = 34.
                            int tentativeH = this.neighborCount == 4 ? this.straightCost * (dx + dy) : dx > dy ? (this.diagonalCost * dy) + (this.straightCost * (dx - dy)) : (this.diagonalCost * dx) + (this.straightCost * (dy - dx));
                            // A cell outside the list is opened; an open cell is re-linked only
                            // when this route lowers its g, and keeps its h, which depends only on
                            // its position.
                            if (this.nextInOpen[nIdx] == -1 && this.prevInOpen[nIdx] == -1 && this.openHead != nIdx) {
                                this.parents[nIdx] = (short) node;
                                this.gCost[nIdx] = (short) tentativeG;
                                this.hCost[nIdx] = (short) tentativeH;
                                addToOpen(nIdx);
                            } else if (this.gCost[nIdx] > tentativeG) {
                                this.parents[nIdx] = (short) node;
                                this.gCost[nIdx] = (short) tentativeG;
                                removeFromOpen(nIdx);
                                addToOpen(nIdx);
                            }
                        }
                    }
                }
            }
            // lastDir comes from the new head's offset to its parent using the straight indices
            // 0-3; a diagonal step records its horizontal part, e.g. parent (2,2) to (3,1) gives
            // 3.
            node = this.openHead;
            if (node != -1) {
                short parent = this.parents[node];
                int sx = node % width;
                int sy = node / width;
                int px = parent % width;
                int py = parent / width;
                if (sx != px) {
                    lastDir = sx > px ? 3 : 2;
                } else if (sy != py) {
                    lastDir = sy > py ? 1 : 0;
                } else {
                    lastDir = 0;
                }
            }
        }
        if (node == -1) {
            this.pathLength = -1;
            return;
        }
        // Walks parents from the goal to the start; three cells leave pathLength 2, which
        // getPathLength reports as 3.
        this.pathLength = 0;
        while (node != -1) {
            int px = node % width;
            int py = node / width;
            this.path[this.pathLength] = (short) ((py * this.width) + px);
            this.pathLength++;
            node = this.parents[node];
        }
        this.pathLength--;
    }

    public final int getPathLength() {
        return this.pathLength + 1;
    }

    public final int getPathX(int index) {
        return this.path[index] % this.width;
    }

    public final int getPathY(int index) {
        return this.path[index] / this.width;
    }

    public final short[] getPath() {
        return this.path;
    }

    public final void setPath(short[] newPath, int length) {
        System.arraycopy(newPath, 0, this.path, 0, length);
        this.pathLength = length - 1;
    }

    /**
     * Drops the search arrays and clears initialized; path and width stay, so the last result
     * stays readable.
     */
    public final void reset(boolean keepInit) {
        this.initialized = false;
        this.parents = null;
        this.nextInOpen = null;
        this.prevInOpen = null;
        this.gCost = null;
        this.hCost = null;
        this.grid = null;
        GameManager.freeMemory();
    }

    /**
     * Same release as reset, but initialized is left unchanged.
     */
    public final void release() {
        this.parents = null;
        this.nextInOpen = null;
        this.prevInOpen = null;
        this.gCost = null;
        this.hCost = null;
        this.grid = null;
        GameManager.freeMemory();
    }

    /**
     * Walks from openHead along prevInOpen to the first cell with strictly larger g+h and links
     * the new cell on its head side, or at the tail if none is larger. Equal costs queue behind
     * existing ones: for costs 10, 12, 15 a new 12 lands between 12 and 15.
     */
    private void addToOpen(int nodeIdx) {
        if (this.openHead == -1) {
            this.openHead = nodeIdx;
            return;
        }
        int totalCost = this.gCost[nodeIdx] + this.hCost[nodeIdx];
        int cur = this.openHead;
        while (cur != -1) {
            if (totalCost < this.gCost[cur] + this.hCost[cur]) {
                if (this.nextInOpen[cur] == -1) {
                    this.openHead = nodeIdx;
                } else {
                    int nextNode = this.nextInOpen[cur];
                    this.prevInOpen[nextNode] = (short) nodeIdx;
                }
                this.nextInOpen[nodeIdx] = this.nextInOpen[cur];
                this.prevInOpen[nodeIdx] = (short) cur;
                this.nextInOpen[cur] = (short) nodeIdx;
                return;
            }
            if (this.prevInOpen[cur] == -1) {
                this.prevInOpen[cur] = (short) nodeIdx;
                this.nextInOpen[nodeIdx] = (short) cur;
                return;
            }
            cur = this.prevInOpen[cur];
        }
    }

    /**
     * Unlinks a cell; if it was the head, its prev neighbour becomes the head. For a cell outside
     * the list only the final two resets have any effect.
     */
    private void removeFromOpen(int nodeIdx) {
        if (this.prevInOpen[nodeIdx] != -1) {
            int prevNode = this.prevInOpen[nodeIdx];
            this.nextInOpen[prevNode] = this.nextInOpen[nodeIdx];
        }
        if (this.openHead == nodeIdx) {
            this.openHead = this.prevInOpen[nodeIdx];
        } else if (this.nextInOpen[nodeIdx] != -1) {
            int nextNode = this.nextInOpen[nodeIdx];
            this.prevInOpen[nextNode] = this.prevInOpen[nodeIdx];
        }
        this.nextInOpen[nodeIdx] = -1;
        this.prevInOpen[nodeIdx] = -1;
    }
}
