package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Musica del gioco: un Player per ogni slot (0 tema del menu, 3 game over,
 * 6 musica del livello). Uno slot vuoto o un errore del lettore lasciano il
 * gioco in silenzio.
 */
public class SoundManager {

    // tipo 1: MIDI, l'unico che il gioco usa
    private static final String[] EXTENSIONS = {"", ".mid"};
    private static final String[] CONTENT_TYPES = {"", "audio/midi"};

    public Player[] players = new Player[7];
    public int volume = 100;

    private final GameCanvas canvas;

    public SoundManager(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Crea il Player dello slot dalla risorsa name con l'estensione del tipo.
     */
    public void load(int slot, String name, int type) {
        players[slot] = null;
        try {
            InputStream in = canvas.getClass().getResourceAsStream(name + EXTENSIONS[type]);
            Player player = Manager.createPlayer(in, CONTENT_TYPES[type]);
            player.realize();
            player.prefetch();
            players[slot] = player;
        } catch (Exception e) {
            System.out.println("Sound load failed: " + name);
        }
    }

    public void play(int slot, int volume, int loopCount) {
        Player player = players[slot];
        if (player == null) {
            return;
        }
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            System.out.println("Sound play failed: " + slot);
        }
    }

    public void stop(int slot) {
        Player player = players[slot];
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public boolean isPlaying(int slot) {
        return players[slot] != null && players[slot].getState() == Player.STARTED;
    }
}
