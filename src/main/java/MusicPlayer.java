/*
 * Wraps one MMAPI Player for background music. The constructor loads a classpath resource of the
 * given content type, realizes it, sets endless looping at full volume and prefetches it so play
 * starts quickly; release stops it and frees it.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
  private Player player;

  public MusicPlayer(String resource, String type)
  {
    try
    {
      if (this.player == null)
      {
        this.player = Manager.createPlayer(getClass().getResourceAsStream(resource), type);
      }
      this.player.realize();
      // -1 repeats until stopped.
      this.player.setLoopCount(-1);
      ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(100);
      this.player.prefetch();
    }
    catch (IOException ex)
    {
      System.out.println("IO Exception!");
    }
    catch (MediaException ex)
    {
      System.out.println("Media Exception!");
    }
  }

  public final void play()
  {
    try
    {
      this.player.start();
    }
    catch (MediaException ex)
    {
    }
  }

  /**
   * Stops, frees and closes the player, then drops the reference, so this object cannot play
   * again.
   */
  public final void release()
  {
    try
    {
      this.player.stop();
      this.player.deallocate();
      this.player.close();
      this.player = null;
    }
    catch (MediaException ex)
    {
      ex.printStackTrace();
    }
  }
}
