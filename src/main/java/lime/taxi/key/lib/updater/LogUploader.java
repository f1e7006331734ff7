/*
 * Packs the app log file into a one-entry zip next to it and posts the archive to the server's
 * uploadlog endpoint. The log is cleared and deleted only after an HTTP 200 reply. upload() drives
 * the whole sequence and relies on postFile for the transfer. Every failure is logged rather than
 * thrown, so callers get no result.
 */
package lime.taxi.key.lib.updater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.utils.AppLogger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class LogUploader
{
    /**
     * Both singletons are looked up once, when the uploader is created.
     */
    AppLogger logger = AppLogger.getInstance();
    Session service = Session.getInstance();
    public void upload()
    {
        try {
            logger.log(true, "try startUpload");

            String currentLogFileName = logger.getLogPath();
            // The temporary archive sits next to the log file under the same path with a .tmp
            // suffix.
            String archiveLogFileName = logger.getLogPath() + ".tmp";

            File logFile = new File(currentLogFileName);
            File logZipFileName = new File(archiveLogFileName);

            // Removes an archive left over from an earlier run before a new one is written.
            if (logZipFileName.exists()) {
                logZipFileName.delete();
            }
            // The id joins phone, device id and current milliseconds with underscores. It names
            // the zip entry (.log) and the uploaded file (.zip), although the local file keeps the
            // .tmp suffix.
            String id = service.getSettings().getAuthRec().getPhone() + "_" + service.getSettings().getDeviceid() + "_" + Calendar.getInstance().getTimeInMillis();
            logger.log(true, "zipName=" + id);
            ZipOutputStream logZip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(logZipFileName)));

            logZip.putNextEntry(new ZipEntry(id + ".log"));

            logger.log(true,"start write");

            String urlstring = service.getSettings().getServerUrl() + "/uploadlog?filename=" + id + ".zip";
            logger.log(true, "send to url=" + urlstring);


            final BufferedInputStream origin = new BufferedInputStream(new FileInputStream(logFile));
            int count;
            byte data[] = new byte[1024];
            // Copies the log in chunks of up to 1024 bytes until read returns -1.
            while ((count = origin.read(data)) != -1) {
                logZip.write(data, 0, count);
            }
            origin.close();

            logZip.flush();
            // Closing writes the end of the zip structure, so it must happen before the archive is
            // posted.
            logZip.close();
            if (postFile(urlstring, logZipFileName)) {
                logger.log(true, "sended");
                logger.clearLog();
                logFile.delete();
            }
            // The archive is removed whether or not the post succeeded; an exception thrown
            // earlier skips this step.
            logZipFileName.delete();
        } catch (Exception e) {
            logger.logException(false,"Error while sending log", e);

        }
    }

    private boolean postFile(String url, File file)
    {

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            // A length of -1 marks the size as unknown; the request body is the raw bytes of the
            // zip.
            InputStreamEntity reqEntity = new InputStreamEntity(bis, -1);
            reqEntity.setContentType("binary/octet-stream");
            reqEntity.setChunked(false);
            httpPost.setEntity(reqEntity);
            HttpResponse response = httpclient.execute(httpPost);
            bis.close();
            // Only status 200 counts as success; any other status, or an exception, returns false.
            if (response.getStatusLine().getStatusCode() == 200) {
                return true;
            } else {
                logger.logError("Error while sending log. ResponseStatus" + response.getStatusLine().toString());
            }
        } catch (Exception e) {
            logger.logException(false,"Error while sending log!", e);
        }
        return false;
    }

}
