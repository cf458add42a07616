/*
 * Holds a single MIDI player built from /snd/0.mid, realized and prefetched at construction so a
 * later start needs no loading. Load errors are printed and leave the slot null, and the stream is
 * closed either way. play starts the indexed player only when GameCanvas.soundMode is 0 and
 * otherwise stops player 0; stop checks player 0's state first, so stopping an idle player does
 * nothing. Exceptions in both are caught and printed.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {

    private Player[] players;

    private String mimeType;

    public SoundPlayer() {
        players = new Player[1];
        mimeType = "audio/midi";
        InputStream inputStream = getClass().getResourceAsStream("/snd/0.mid");
        try {
            players[0] = Manager.createPlayer(inputStream, mimeType);
            players[0].realize();
            players[0].prefetch();
        } catch (IOException e) {
            System.out.println("io");
            e.printStackTrace();
        } catch (MediaException e) {
            System.out.println("not io");
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
    }

    public final void play(int index, boolean isMidi) {
        try {
            if (GameCanvas.soundMode == 0) {
                players[index].start();
            } else {
                stop(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop(int index) {
        try {
            if (players[0].getState() == Player.STARTED) {
                players[0].stop();
            }
        } catch (Exception e) {
            System.out.println("stop_ Exception");
            e.printStackTrace();
        }
    }
}
