/*
 * Positions the view each frame: updateCamera reads the player position from GameState, may drop a
 * footprint sprite, sets the shared static camera offsets, then refreshes ScrollBuffer. The
 * constructor stores itself as the static instance.
 */
package unnamed;

public final class CameraManager {
	public static CameraManager instance;
	//摄像头的屏幕坐标
	public static int cameraX;
	public static int cameraY;
	//被显示区域的大小
	public static int viewWidth;
	public static int viewHeight;
	public static byte[] tileData;
	public static byte[] mapData;
	public TileMap2 entityManager;
	public static Message gameWorld;
	
	public CameraManager() {
		CameraManager.instance = this;
		this.entityManager=new TileMap2();
	}
	
	public static void updateCamera() {
		// facingSide is 1 only when messageSink.state is 4, choosing X as the walking axis. A step
		// counts in the first 6 of every 25 units, e.g. posX 130 gives 5, a step.
		int facingSide = GameState.instance.messageSink.state - 3 == 1?1:0;
		byte onStep;
		if(facingSide != 0) {
			onStep = GameState.instance.posX % 25 < 6? (byte)1:0;
		} else {
			onStep = GameState.instance.posY % 25 < 6? (byte)1:0;
		}
		FootprintEffect footEffect;
		if(onStep != 0 && FootprintEffect.footprintType != 0) {
			(footEffect = new FootprintEffect()).posX = GameState.instance.posX;
		    footEffect.posY = (short)(GameState.instance.posY - 7);
		    SpriteManager.sprites.put(new Integer(footEffect.lifeTicks), footEffect);
	    }
		// A smaller view is centred (screen 640, view 400 give 120); otherwise the offset follows
		// the player, clamped to [screen - view, 0]: view 1000, posX 900 give -580, clamped to
		// -360.
		if (MainGameCanvas.screenWidth>CameraManager.viewWidth){
			CameraManager.cameraX=(MainGameCanvas.screenWidth-CameraManager.viewWidth)/2;
		}else{
			CameraManager.cameraX=(MainGameCanvas.screenWidth/2)-GameState.instance.posX;
			CameraManager.cameraX=Math.min(0, cameraX);
			CameraManager.cameraX=Math.max(MainGameCanvas.screenWidth-CameraManager.viewWidth, cameraX);
		}
        if (MainGameCanvas.screenHeight>CameraManager.viewHeight){
        	CameraManager.cameraY=(MainGameCanvas.screenHeight-CameraManager.viewHeight)/2;
		}else{
			CameraManager.cameraY=(MainGameCanvas.screenHeight/2)-GameState.instance.posY;
			CameraManager.cameraY=Math.min(0, cameraY);
			CameraManager.cameraY=Math.max(MainGameCanvas.screenHeight-CameraManager.viewHeight, cameraY);
		}
        ScrollBuffer.refresh();
	}
}
