/*
 * Loads, caches and plays sound resources through the MMAPI, with one slot index per sound.
 * enable() must set ready to 0 before setSources runs, because only then are the player and
 * byte-cache arrays allocated; prepare, play, rewind and close each do nothing unless ready is 0.
 * The bytes read from a resource are cached per index, so a released player can be rebuilt without
 * reading the resource again. startPlayer will not start a sound while any player is in the
 * STARTED state, and it stops and rewinds the other players before starting its own. playerUpdate
 * ignores every event.
 */
package MILATRO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class SoundPlayer implements PlayerListener {

    // MIME タイプ
    // [ja] 曲ごとのタイプ番号でこの配列を引いてプレイヤーを生成する。
    // [en] Indexed by each song's type number when creating its player.
    static final String[] mimeTypes = {    // MIMEタイプ
            "audio/midi",
            "audio/x-wav",
            "audio/amr",
            "audio/mp3",
            "audio/mpeg",
            "audio/aac"
    };


    // サウンド関連

    static int ready = -1;      // 初期化完了フラグ

    /**
     * These four arrays share one index space, and players and dataCache have resourceNames.length
     * slots.
     */
    private static String[] resourceNames;    // リソース名
    private static int[] mimeIndices;   // 曲ごとのタイプ配列
    private static Player[] players;   // プレイヤーオブジェクトの配列
    private static byte[][] dataCache;  // サウンドデータのキャッシュ

    /**
     * ready starts at -1. This sets it to 0 and returns 0.
     */
    int enable() {  // 初期化
        return (ready = 0);
    }

    /**
     * サウンドソース情報をセットする
     *
     * @param _resourceNames リソース名の配列
     * @param _mimeIndices   サウンドタイプの配列
     */
    void setSources(String[] _resourceNames, int[] _mimeIndices) {
        resourceNames = _resourceNames;
        mimeIndices = _mimeIndices;
        // The arrays are allocated only if enable has already run. A later call replaces both
        // arrays along with any players and cached bytes in them.
        if (ready == 0) {
            players = new Player[_resourceNames.length];
            dataCache = new byte[_resourceNames.length][];
        }
    }


    static void prepare(int index) { // 事前プレイヤ読み込み
        if (ready == 0) loadPlayer(index);
    }

    static void play(int index, int times) { // 再生
        // A times value of -2 is mapped to -1, which setLoopCount treats as looping forever.
        if (ready == 0) startPlayer(index, times == -2 ? -1 : times);
    }


    public static void rewind(int index) { // 停止+巻き戻し
        if (ready == 0) {
            stopPlayer(index);
        }
    }


    public static void close(int index) {

        if (ready == 0) releasePlayer(index);

    }

    static String getSupportedTypes() { // 使用可能サウンドタイプ一覧取得
        // A null protocol asks for the content types of every supported protocol. Each type is
        // followed by a newline.
        String[] stypes = Manager.getSupportedContentTypes(null);
        String result = "";
        for (int i = 0; i < stypes.length; i++) {
            result += stypes[i] + "\n";
        }
        return result;
    }

    /**
     * プレイヤーオブジェクトを読み込む
     * リソースを読み込めなかった場合は false を返却する
     */
    private static boolean loadPlayer(int index) {
        String debug_info = "";

        byte[] data = null;
        // A cache hit skips reading the resource.
        if (dataCache[index] == null) {
            // リソースから読み込み
            data = readResource(resourceNames[index], AppMOS.instance);
            if (data == null) return false;
        }

        Player player = null;
        try {

            ByteArrayInputStream in = null;

            if (dataCache[index] != null) {
                in = new ByteArrayInputStream(dataCache[index]);
            } else {
                in = new ByteArrayInputStream(data);
            }

            player = Manager.createPlayer(in, mimeTypes[mimeIndices[index]]);


            // The bytes are cached only after createPlayer succeeds.
            if (dataCache[index] == null) {
                dataCache[index] = data;
            }
            // realize and prefetch leave the player PREFETCHED, the only state in which
            // startPlayer starts it.
            player.realize();
            player.prefetch();
            players[index] = player;

            in.close();
            in = null;
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            debug_info += iae.getMessage() + " iae";
            return true;
        } catch (MediaException me) {
            // A player already created when a MediaException is thrown is closed.
            if (player != null) player.close();
            me.printStackTrace();
            debug_info += me.getMessage() + " me";
            return true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            debug_info += ioe.getMessage() + " ioe";
            return true;
        } catch (SecurityException se) {
            se.printStackTrace();
            debug_info += se.getMessage() + " se";
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            debug_info += e.getMessage() + " e";
            return true;
        }

        return true;
    }

    /**
     * 読み込んだプレイヤーを再生する。
     * 再生中のプレイヤーがあれば何もしない。他のプレイヤーは止めてから再生する
     */
    private static void startPlayer(int index, int times) {

        // Loads on demand. The second null check catches the case where loadPlayer returned true
        // after an exception.
        if (players[index] == null) {
            if (!loadPlayer(index)) return;
            // 例外でプレイヤーを生成できなかった場合
            if (players[index] == null) return;
        }

        if (players[index].getState() == Player.CLOSED) return;

        // If any player, including this one, is already STARTED, the request is dropped, so a
        // playing sound is never interrupted.
        for (int l = 0; l < players.length; l++) {
            if (isPlaying(l)) return;
        }

        String debug_info = "";
        int playerState = Player.CLOSED;
        try {
            playerState = players[index].getState();
            if (playerState == Player.STARTED) return;


            // Every other open player is stopped and rewound to time 0.
            for (int l = 0; l < players.length; l++) {
                if ((players[l] != null) && (l != index) && (players[l].getState() != Player.CLOSED)) {
                    players[l].stop();
                    players[l].setMediaTime(0L);
                }
            }

            // Under the MMAPI, a stopped player returns to PREFETCHED, so a sound that was stopped
            // earlier can be started again here.
            if (players[index].getState() == Player.PREFETCHED) {
                players[index].setLoopCount(times);
                players[index].start();
            }
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            debug_info += iae.getMessage() + " iae";
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            debug_info += npe.getMessage() + " npe" + " m_Player : " + players;
        } catch (ArithmeticException are) {
            are.printStackTrace();
            debug_info += are.getMessage() + " are";

        } catch (Exception e) {
            e.printStackTrace();
            debug_info += e.getMessage() + " e";

        }


    }

    /**
     * プレイヤーを止めて、メディアタイムを0に戻す
     */
    private static void stopPlayer(int index) {
        if (players[index] == null) return;
        if (players[index].getState() == Player.CLOSED) return;

        try {
            if (players[index].getState() == Player.STARTED) {
                players[index].stop();
                if (players[index].getState() != Player.UNREALIZED)
                    players[index].setMediaTime(0L);
            }
        } catch (Exception me) {
            me.printStackTrace();
        }
    }

    /**
     * プレイヤーを閉じて null にする
     */
    private static void releasePlayer(int index) {
        if (players[index] == null) return;

        if (players[index].getState() == Player.STARTED) {
            try {
                players[index].stop();
            } catch (MediaException me) {
            }
        }

        if (players[index].getState() != Player.CLOSED) {
            players[index].deallocate();
            players[index].close();
        }
        players[index] = null;
    }

    /**
     * True only for a player in the STARTED state.
     */
    private static boolean isPlaying(int index) {
        if (players[index] == null) return false;

        if (players[index].getState() == Player.STARTED) return true;

        return false;
    }


    public void playerUpdate(Player player, String event, Object eventData) {
    }

    /**
     * Reads the resource one byte at a time into a buffer. It returns null if the resource is
     * missing or a read fails. The name is resolved against the midlet's class.
     */
    static byte[] readResource(String resname, MIDlet midlet) {
        InputStream in = midlet.getClass().getResourceAsStream(resname);
        if (in == null) return null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int value = 0;
        try {
            while ((value = in.read()) != -1) {
                buffer.write(value);
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                in.close();
                buffer.close();
                buffer = null;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            return null;
        }


        try {
            in.close();
            in = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] res = buffer.toByteArray();

        try {
            buffer.close();
            buffer = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }
}
