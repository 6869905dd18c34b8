package co.jalrizo.corelib;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a text file line by line and sends each line to the handler as a TextLine in msg.obj.
 * It stops at the end of the file or when interrupted, and closes the stream.
 */
public class TextReaderThread extends Thread {

    private InputStream in;
    private Handler handler;

    /**
     * From here the thread owns in and closes it when it ends.
     */
    public TextReaderThread(InputStream in, Handler handler) {
        this.in = in;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            // The interrupt test between lines lets onPause join this thread without waiting
            // for the whole file.
            while (!isInterrupted() && (line = reader.readLine()) != null) {
                // what is always 0; each line goes out in its own message.
                handler.sendMessage(Message.obtain(handler, 0, new TextLine(line)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the underlying stream also ends the reader; a close failure is ignored,
                // as nothing more is read.
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
