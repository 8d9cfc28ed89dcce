/*
 * Downloads the URL given as the first execute() argument on a background thread into the file
 * path passed to the constructor, publishing percent progress as it goes. doInBackground returns 0
 * on success and the HTTP status when it is not 200. It deletes the file and returns -1 when fewer
 * bytes arrived than Content-Length announced, including after an exception or cancellation.
 * cancelAndDelete lets a caller cancel the task and remove the file at once.
 */
package com.velvalia.app02hd;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileTask extends AsyncTask<String, Integer, Integer> {
    protected String filePath;

    public DownloadFileTask(Context context, String filePath) {
        this.filePath = filePath;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Starts at Integer.MAX_VALUE, and total starts at -1, so a failure before the length is
        // read still fails the final total == contentLength check and takes the delete path.
        int contentLength = Integer.MAX_VALUE;
        long total = -1;
        InputStream in = null;
        FileOutputStream fout = null;
        HttpURLConnection connection = null;
        Integer ret = 0;
        try {
            URL url = new URL(params[0]);
            Log.d("hsc","Start download "+url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.connect();

            Log.d("hsc","Start download 1");
            if(connection.getResponseCode()!= HttpURLConnection.HTTP_OK){
                Log.d("hsc","Start download fail : connect"+connection.getResponseCode());
                // Returns before the output file is created, so there is no partial file to
                // delete; the finally block still closes the connection.
                return connection.getResponseCode();
            }
            Log.d("hsc","Start download 2");
            // 根据响应头部字段 Content-Length 来获得资源的长度
            contentLength = connection.getContentLength();
            String sizeStr = connection.getHeaderField("content-length");
            Log.d("hsc","Start download 2-1, contentLengthStr = " + sizeStr);

            in = connection.getInputStream();
            fout = new FileOutputStream(this.filePath);
            Log.d("hsc","Start download 3, fileLength = "+contentLength);
            byte[] buffer = new byte[4096];
            int cnt = 0;
            total = 0;
            Log.d("hsc","Start download 4");
            while ((cnt = in.read(buffer)) != -1) {
                // Cancellation is checked after each read, so after cancel() at most one more
                // 4096-byte chunk is read and not written, and the shortfall then makes total
                // differ from contentLength.
                if (isCancelled()) {
                    // stop reading once the task is cancelled
                    in.close();
                    break;
                }
                total += cnt;
                if (contentLength > 0) // only if total length is known
                {
                    // total is a long, so the product cannot overflow; e.g. 2048 bytes of 4096
                    // gives 2048*100/4096 = 50.
                    publishProgress((int) (total * 100 / contentLength));
                }
                fout.write(buffer, 0, cnt);
            }
        } catch (Exception e) {
            Log.d("hsc","Start download fail : Exception" + e.toString());
            contentLength = Integer.MAX_VALUE; // an error part-way leaves the file incomplete, even of unknown length
        } finally {
            try {
                if (fout != null) fout.close();
                if (in != null) in.close();
            } catch (IOException e) {
            }
            if (connection != null) connection.disconnect();
        }
        Log.d("hsc","Start download 5, total = " + total);
        // An unknown length (-1 from getContentLength) is taken as success whatever total is;
        // otherwise only an exact match returns 0, e.g. 4096 of 4096 bytes.
        if(contentLength <= 0 || total == contentLength)
            return ret;
        // incomplete download: remove the partial file
        File file = new File(this.filePath);
        if (file.exists()) {
            file.delete();
        }
        return -1;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);
        Log.d("hsc", "DownloadFileAsyncTask onPostExecute");
    }

    protected void cancelAndDelete() {
        if (!isCancelled()) {
            cancel(true);
        }
        File file = new File(this.filePath);
        if (file.exists()) {
            file.delete();
        }
    }
}
