package com.teltaza.posdevicecompanion.remote;

import android.content.Context;
import android.util.Log;

import com.teltaza.posdevicecompanion.core.AppConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Session de maintenance à distance : WebSocket vers le relais tunnel. Chaque
 * commande reçue ({"id","command"}) est exécutée sur l'adbd local et son résultat
 * renvoyé avec le même id.
 */
public class TunnelSessionClient {

    private static final String TAG = "TunnelSessionClient";
    private static final String RESCUE_DIAGNOSTIC = "diagnostic";

    private final Context context;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .build();
    // Les commandes s'exécutent hors du thread du socket, une à la fois.
    private final ExecutorService commands = Executors.newSingleThreadExecutor();
    private WebSocket webSocket;

    public TunnelSessionClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void open(String token) {
        close();
        Request request = new Request.Builder()
                .url(AppConfig.TUNNEL_RELAY_WS_URL + "?token=" + token)
                .build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                Log.i(TAG, "Session tunnel ouverte");
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                commands.execute(() -> ws.send(run(text)));
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                Log.i(TAG, "Session tunnel fermée (" + code + " " + reason + ")");
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                Log.w(TAG, "Session tunnel en échec : " + t.getMessage());
            }
        });
    }

    public synchronized void close() {
        if (webSocket != null) {
            webSocket.close(1000, "session closed");
            webSocket = null;
        }
    }

    private String run(String text) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject frame = new JSONObject(text);
            String command = frame.getString("command");
            reply.put("id", frame.opt("id"));
            AdbShellClient.Result result = new AdbShellClient(context).runCommand(command);
            if (!result.ok && RESCUE_DIAGNOSTIC.equals(command.trim())) {
                result = AdbShellClient.Result.rescue(RescueCommands.diagnostic(context));
            }
            reply.put("ok", result.ok);
            reply.put("exitCode", result.exitCode);
            reply.put("output", JSONObject.wrap(result.output));
            reply.put("error", JSONObject.wrap(result.error));
        } catch (Exception e) {
            Log.w(TAG, "Commande tunnel illisible : " + text);
            try {
                reply.put("ok", false).put("exitCode", -1).put("error", e.toString());
            } catch (Exception ignored) {
                // JSONObject.put ne lève que pour des nombres non finis.
            }
        }
        return reply.toString();
    }
}
