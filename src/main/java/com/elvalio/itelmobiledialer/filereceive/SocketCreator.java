/*
 * Binds a UDP socket for a FileSender, then starts the ChunkSender thread and the AckReceiver
 * thread on that socket.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.DatagramSocket;

class SocketCreator implements Runnable
{
    final FileSender sender;

    SocketCreator(FileSender sender) {
        super();
        this.sender = sender;
    }

    @Override
    public void run() {
        try {
            Log.d("FileSender", "Creating and connecting socket");
            this.sender.socket = null;
            // For a non-negative random value the base port lies in 30000-30999. Each failed bind
            // is printed and the next port is tried, with no limit on attempts.
            int basePort = RandomUtil.randomInt() % 1000 + 30000;
            int attempt = 0;
            // try consecutive ports from the random base until one binds
            while (this.sender.socket == null) {
                try {
                    this.sender.socket = new DatagramSocket(basePort + attempt);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                attempt++;
            }

            Log.i("FileSender", "Socket Created at : " + this.sender.socket.getLocalSocketAddress().toString());
            // The 1000 ms timeout lets the receiver's blocking receive return so it can recheck
            // its flags.
            this.sender.socket.setSoTimeout(1000);
            new Thread(new ChunkSender(this.sender, this.sender.file)).start();
            // The receiver thread is kept on the sender so that stop can interrupt it.
            this.sender.receiverThread = new Thread(new AckReceiver(this.sender));
            this.sender.receiverThread.start();
        }
        catch (Exception e) {
            Log.e("FileSender", "Socket exeption inside start sending function");
            e.printStackTrace();
        }
    }
}
