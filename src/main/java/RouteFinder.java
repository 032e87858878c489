/**
 * Converts pixel positions into 24-pixel tile cells, picks the grid and block mask for the unit's
 * type and runs one PathFinder search. findRoute returns the route's cell count, 0 when no route
 * exists, or -1 when a cell coordinate comes out as -1. The search arrays are released afterwards,
 * but the path stays in pathFinder for isOnRoute.
 */
final class RouteFinder implements ButtonLayouts {
    private byte[] grid;
    private int[] start;
    private int[] goal;
    private int diagonalLimit;
    private int width;
    private int height;
    private int straightCost;
    private int diagonalCost;
    public int pathLength;
    private int blockMask;
    public PathFinder pathFinder = new PathFinder();

    final int findRoute(int startX, int startY, int endX, int endY, GameUnit unit) {
        if (GameEngine.currentSide == 0 && startX < 0) {
            startX = 0;
        }
        clearRoute();
        start = new int[2];
        goal = new int[2];
        start[0] = -1;
        start[1] = -1;
        goal[0] = -1;
        goal[1] = -1;
        // Integer division maps pixels to cells, e.g. x 50 gives 2, while x -30 gives -1, which
        // the check below rejects.
        start[0] = startX / 24;
        start[1] = startY / 24;
        goal[0] = endX / 24;
        goal[1] = endY / 24;
        grid = GameEngine.tileTypes;
        width = 10;
        height = 14;
        straightCost = 5;
        diagonalCost = 4;
        pathLength = -1;
        diagonalLimit = 3;
        // Types 27, 34 and 38 search baseTiles with their own mask; every other type uses
        // tileTypes with the other mask.
        switch (unit.type) {
            case 12:
                blockMask = -99;
                break;
            case 27: case 34: case 38:
                blockMask = -119;
                grid = GameEngine.baseTiles;
                break;
            default:
                blockMask = -99;
                break;
        }
        boolean pathOk = start[0] != -1 && start[1] != -1 && goal[0] != -1 && goal[1] != -1;
        if (pathOk) {
            pathFinder.init(GameEngine.mapWidth, GameEngine.mapHeight, this.grid, this.width, this.height, this.straightCost, this.diagonalCost, this.blockMask);
            pathFinder.findPath(this.start[0], this.start[1], this.diagonalLimit, this.goal[0], this.goal[1]);
            this.pathLength = pathFinder.getPathLength();
            pathFinder.release();
        }
        return this.pathLength;
    }

    final void clearRoute() {
        pathFinder.reset(true);
        start = null;
        goal = null;
    }

    /**
     * node is a flat cell index; only the first pathLength entries of the last path are scanned.
     */
    final boolean isOnRoute(int node) {
        short[] path = pathFinder.getPath();
        for (int i = 0; i < pathLength; i++) {
            if (path[i] == node) {
                return true;
            }
        }
        return false;
    }
}
