/*
 * Static helpers that share no state. They read and write text files on external storage and check
 * whether a ROM file is present. They probe the network with an OkHttp GET, read streams into
 * strings and rename files. They also launch BaseActivity for a game, keep search suggestions as
 * JSON in SharedPreferences, and keep a toast on screen longer than usual.
 */
package com.dalvoto.kyogre_zafiro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.imagine.BaseActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Utils {
    /**
     * Joins all lines with no separators; for lines "a" and "b" it returns "ab". Returns "" on any
     * read failure.
     */
    public static String readFile(String filename) {

        String content = "";
        // The filename is resolved against the external storage root, so a name like "a/b.txt"
        // points into a subfolder there.
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + filename;
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            String temp;

            while ((temp = br.readLine()) != null) {
                content = content + temp;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;

    }

    /**
     * FileWriter replaces any existing content, and failures are only printed, so callers cannot
     * tell whether the write happened.
     */
    public static void writeFile(String filename, String content) {
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + filename;
        try (FileWriter fw = new FileWriter(path)) {
            fw.write(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static boolean checkRomExist(String name) {
        // ROMs are looked up by bare name under ALL_FILES/ROMS on external storage; the extra
        // slash is collapsed by File's path normalisation.
        String gamePath = Environment.getExternalStorageDirectory() + "//ALL_FILES/ROMS/" + name;
        File file = new File(gamePath);

        return file.exists();
    }

    /**
     * Returns true when any WIFI or MOBILE entry is connected; entries of any other type are
     * ignored.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();

        boolean wifi = false;
        boolean mobile = false;

        for (NetworkInfo ni : networkInfo) {
            String tmp = ni.getTypeName();
            if (tmp.equalsIgnoreCase("WIFI")) {
                if (ni.isConnected()) {
                    wifi = true;
                }

            }
            if (tmp.equalsIgnoreCase("MOBILE")) {
                if (ni.isConnected()) {
                    mobile = true;
                }
            }
        }
        return wifi || mobile;
    }

    /**
     * Uses callback.compareTo as a one-argument result callback and ignores its return value.
     * False is delivered at once on the calling thread when there is no connection. Otherwise the
     * result comes from an OkHttp background thread after a GET with 5-second connect and read
     * timeouts.
     */
    static void isNetWorkAvailableOfGet(Context context, String url, final Comparable<Boolean> callback) {
        if (!Utils.isNetworkAvailable(context)) {
            callback.compareTo(false);
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();

        final Request request = new Request.Builder().url(url).build();
        final Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // Only transport failures such as timeouts or unreachable hosts count as offline.
                callback.compareTo(false);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                // Any HTTP response, even an error status, counts as reachable; the body is closed
                // unread to release the connection.
                response.close();
                callback.compareTo(true);

            }
        });
    }

    /**
     * Line breaks are dropped as in readFile. The stream is always closed, even after a read
     * error, in which case the text read so far is returned.
     */
    static String convertStreamToString(InputStream inputStream) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static boolean renameFile(String src, String dst) {
        File file = new File(src);
        // File.renameTo reports failure by returning false rather than throwing.
        return file.renameTo(new File(dst));
    }

    public static void startGame(Context context, String gameType, String romname) {
        // gameType must be non-null. An exact match with the default type launches BaseActivity
        // with no filename extra.
        if (gameType.equals(context.getResources().getString(R.string.default_game_type))) {
            Log.d("GBA-EMU", "start imagine activity, play default ROM ");
            Intent intent = new Intent(context, BaseActivity.class);

            context.startActivity(intent);
        } else if (!gameType.equals("") && !romname.equals("")) {
            if (gameType.equalsIgnoreCase("GBA")) {
                Log.d("GBA-EMU", "start imagine activity, play " + romname);
                Intent intent = new Intent(context, BaseActivity.class);
                intent.putExtra("filename", romname);
                context.startActivity(intent);
            } else {
                Log.d("GBA-EMU", "current game type is: " + gameType);
            }
        } else {
            Log.d("GBA-EMU", "startGame:failed! (" + gameType + ") " + romname);
        }

    }

    public static List<String> loadSearchSuggestion(Context context) {
        // Load and save must use the same preference file and key names for suggestions to
        // round-trip.
        final SharedPreferences preferences = context.getSharedPreferences("serach", Context.MODE_PRIVATE);
        String json = preferences.getString("suggestion", "");
        Gson gson = new Gson();
        // When nothing has been saved the stored string is empty, and Gson returns null for empty
        // input, so callers can get null rather than an empty list.
        return gson.fromJson(json, new TypeToken<List<String>>() {
        }.getType());
    }

    public static void saveSearchSuggestion(Context context, List<String> stringList) {
        final SharedPreferences preferences = context.getSharedPreferences("serach", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(stringList);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("suggestion", json);
        // apply writes to disk in the background without reporting errors.
        editor.apply();
    }

    /**
     * Repeats show every 3000 ms so the toast stays up past the normal toast length, until
     * duration ms, when the toast and both timers are cancelled.
     */
    static void showMyToast(final Toast toast,final int duration){
        // Both timers run their tasks on their own background threads. For duration 7000 the toast
        // is shown at 0, 3000 and 6000 ms and cancelled at 7000.
        toast.setGravity(Gravity.CENTER, 0,0);
        final Timer showTimer = new Timer();
        showTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.show();
            }
        }, 0, 3000);
        final Timer cancelTimer = new Timer();
        cancelTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                // Cancelling both timers ends their threads; cancelTimer may cancel itself from
                // inside its own task.
                showTimer.cancel();
                cancelTimer.cancel();
            }
        },duration);
    }


}
