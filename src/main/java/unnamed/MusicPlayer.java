/*
 * Singleton that plays one looping MIDI track and keeps an on/off choice in the record store
 * "music" as a single byte in record 1. The player is built when the instance is made, and play
 * rebuilds it on each call through initPlayer, which releases any old player first. play only
 * sounds after loadSetting or saveSetting has set musicOn. handleMenuInput turns the soft-key
 * answer to the drawMusicPrompt screen into a saved setting and moves GameCanvas to state 1.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MusicPlayer
{
  /**
   * Shared level for every player made; MMAPI levels run 0 to 100.
   */
  private static int volume = 50;

  private InputStream midiStream;
  private Player player;
  private VolumeControl volumeControl;

  private boolean musicOn = false;

  private static MusicPlayer instance = null;

  /**
   * Loop count -1 repeats the track without end, and the stream is closed after prefetch. A
   * failure is only printed.
   */
  private void initPlayer()
  {
    try
    {
      release();

      this.midiStream = getClass().getResourceAsStream("/music/normal.mid");
      this.player = Manager.createPlayer(this.midiStream, "audio/midi");
      this.player.prefetch();
      this.player.setLoopCount(-1);

      this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
      this.volumeControl.setLevel(volume);
      this.midiStream.close();
    }
    catch (Exception e) {
      System.out.println("create player error!");
    }
  }

  public final void play()
  {
    if (!this.musicOn) return;

    initPlayer();
    // start is not called on a player that is already running; a player that could not be made
    // is left silent.
    if (this.player != null && this.player.getState() != Player.STARTED) {
      try {
        this.player.start();
      } catch (MediaException e) {
        System.out.println("player start error");
      }
    }
  }

  /**
   * Does nothing when no player exists.
   */
  public final void stop() {
    if (this.player != null && this.player.getState() == Player.STARTED)
      try {
        this.player.stop();
      } catch (MediaException e) {
        System.out.println("player start error");
      }
  }

  /**
   * Stops, closes and clears the player so the next initPlayer starts fresh.
   */
  public final void release()
  {
    if (this.player == null)
      return;
    stop();
    this.player.close();
    this.player = null;
  }

  /**
   * Returns false on an empty store and leaves musicOn as it was; any nonzero first byte means on.
   */
  public final boolean loadSetting()
  {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("music", true);
      if (rs.getNumRecords() == 0) {
        rs.closeRecordStore();
        return false;
      }

      byte[] data = rs.getRecord(1);
      if (data[0] == 0)
        this.musicOn = false;
      else {
        this.musicOn = true;
      }

      rs.closeRecordStore();
      return true;
    } catch (Exception e) {
      System.out.println("read rms  error!");
    }return false;
  }

  private MusicPlayer()
  {
    initPlayer();
  }

  public static MusicPlayer getInstance() {
    if (instance == null) instance = new MusicPlayer();
    return instance;
  }

  public final boolean isMusicOn()
  {
    return this.musicOn;
  }

  /**
   * musicOn is set before the store is written, so on a store error the choice still holds for
   * this run. The first save adds the record, which RMS numbers 1; later saves overwrite record 1.
   */
  public final void saveSetting(boolean on) { this.musicOn = on;
    RecordStore rs = null;
    byte[] data = new byte[1];
    try {
      rs = RecordStore.openRecordStore("music", true);
      if (rs.getNumRecords() == 0) {
        if (this.musicOn)
          data[0] = 1;
        else
          data[0] = 0;
        rs.addRecord(data, 0, 1);
      }
      else {
        if (this.musicOn)
          data[0] = 1;
        else {
          data[0] = 0;
        }
        rs.setRecord(1, data, 0, 1);
      }

      rs.closeRecordStore();
    }
    catch (Exception e) {
      System.out.println("save rms  error!");
    } }

  public static void drawMusicPrompt(Graphics g)
  {
    DrawUtil.drawPanel(g, 0, 0, 240, 320);
    DrawUtil.drawWrappedText(g, "开启音乐？", 5, 160);
    DrawUtil.drawButtons(g);
  }

  /**
   * Left soft key means yes and right means no; each flag is cleared so one press acts once.
   */
  public final void handleMenuInput() {
    if (GameCanvas.leftSoftKey) {
      GameCanvas.leftSoftKey = false;
      saveSetting(true);
      GameCanvas.state = 1;
    }
    else if (GameCanvas.rightSoftKey) {
      GameCanvas.rightSoftKey = false;
      saveSetting(false);
      GameCanvas.state = 1;
    }
  }
}
