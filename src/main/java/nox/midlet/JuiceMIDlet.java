/*
 * MIDlet lifecycle entry point. The first start stores the instance and its Display in static
 * fields, shows a new MainGameCanvas, and runs that canvas and a GameLauncher on two separate
 * threads. Pausing clears key state. Destroying saves resource caches and then disconnects the
 * network client.
 */
package nox.midlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.NetworkClient;
import unnamed.ResourceLoader;
import unnamed.GameLauncher;
import unnamed.KeyState;
import unnamed.PacketWriter;
import unnamed.MainGameCanvas;

public class JuiceMIDlet extends MIDlet {
   public static JuiceMIDlet inst;
   public static Display dsp;
   public static MainGameCanvas coreThread;

   public void destroyApp(boolean unconditional) {
      ResourceLoader.saveCaches();
      NetworkClient.disconnect();
   }

   protected void pauseApp() {
      KeyState.clearAll();
   }

   protected void startApp() {
      // Guarded by MainGameCanvas.running because MIDP calls startApp again on resume after
      // pauseApp, and a second canvas and thread pair must not be built.
      if (!MainGameCanvas.running) {
         inst = this;
         dsp = Display.getDisplay(this);
         coreThread = new MainGameCanvas();
         dsp.setCurrent(coreThread);
         coreThread.repaint();
         new Thread(coreThread).start();
         new Thread(new GameLauncher(this)).start();
      }
   }

   public static String getVersion()
   {
       String ver = "版本:1.0.7";
       return ver;
   }

    public static void sendVersion()
    {
        // Message type 33 carries the version string. The true flag lets sendPacket reconnect
        // first if the client is offline.
        PacketWriter pWriter = PacketWriter.obtain((short) 33);
        pWriter.writeUTF(JuiceMIDlet.getVersion());
        NetworkClient.sendPacket(pWriter, true);
    }

    public static void showAlert(Alert alert) {
        // The Display is looked up again from inst, so startApp must have run before this is
        // called.
        dsp = Display.getDisplay(inst);
        if (dsp != null) {
            dsp.setCurrent(alert);
        }
        
    }
}
