/*
 * Runs a FileHttpServer inside an Android Service. onCreate starts it rooted at "/" and stores its
 * port in ContextApp through setListenPort. Bound clients use the RemoteService binder to start
 * serving another root, read the port and state, or stop it, and onDestroy stops it.
 */
package com.zalletia.eshare;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalletia.eshare.server.FileHttpServer;

import java.io.File;

public class WebServer extends Service {

    private ContextApp            app;
    private final FileHttpServer server   = new FileHttpServer(this);
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    private RemoteService.Stub binder = new RemoteService.Stub() {

        @Override
        public void startServing(String path) {
            // This is ignored while the server is running, so a new path takes effect only after
            // stopServing.
            if(server.isRunning())
                return;
            server.start(new File(path));
        }

        @Override
        public int getPort() {
            // Returns 0 when the server is stopped.
            return server.isRunning() ? server.getPort() : 0;
        }

        @Override
        public void stopServing() {
            if(server.isRunning())
                server.stop();
        }

        @Override
        public boolean isRunning() {
            return server.isRunning();
        }
    };

    
    @Override
    public void onCreate() {
        super.onCreate();
        app = (ContextApp) getApplication();
        if(!server.isRunning())
            server.start(new File("/"));        
        app.setListenPort(server.getPort());
    }

    @Override
    public void onDestroy() {
        if(server.isRunning())
            server.stop();
        super.onDestroy();
    }

}
