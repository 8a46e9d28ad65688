import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

//Music: MIDI tracks played through the phone's media player
public final class Sound {

    private static byte[][] tracks;

    private static Player player;

    //Reads the track count, then each track's length and MIDI file
    public static final void load(DataInputStream stream) {
        try {
            tracks = new byte[stream.read()][];
            for (int i = 0; i < tracks.length; i++) {
                tracks[i] = new byte[stream.readInt()];
                stream.readFully(tracks[i]);
            }
        } catch (Exception ex) {
        }
    }

    //Plays a track; loops 0 repeats it until stopped
    public static final void play(int track, int loops) throws Exception {
        player = Manager.createPlayer(new ByteArrayInputStream(tracks[track]), "audio/midi");
        player.realize();
        player.setLoopCount(loops == 0 ? -1 : loops);
        player.start();
    }

    //Stops and closes the playing track
    public static final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ex) {
            }
            player.close();
            player = null;
        }
    }
}
