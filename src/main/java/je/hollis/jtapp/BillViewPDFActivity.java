/*
 * Downloads the bill PDF named by the "url" extra and shows its pages in a pinch-to-zoom list.
 * onCreate starts a DownloadPDFTask tagged "DOWNLOAD_PDF" with this activity as callback.
 * downloadTaskCompleted opens the resulting file with PdfRenderer and hands it to a
 * PdfReaderAdapter, and onDestroy closes the renderer and descriptor and deletes the file.
 */
package je.hollis.jtapp;

import android.app.Activity;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import je.hollis.jtapp.pdfreader.DownloadPDFTask;
import je.hollis.jtapp.pdfreader.PdfReaderAdapter;
import je.hollis.jtapp.pdfreader.PinchToZoomRecyclerView;
import je.hollis.jtapp.services.AppUtils;

public class BillViewPDFActivity extends Activity implements DownloadPDFTask.IDownloadTask {
    private static final String TAG = "BillViewPDFActivity";
    String pdfUrl;

    private ProgressBar progressBar;
    PinchToZoomRecyclerView rvPdfView;
    /**
     * Set only when the result names a file, and deleted in onDestroy.
     */
    private File filePDF;
    private PdfRenderer pdfRenderer;
    private ParcelFileDescriptor pfd;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billpdf_view);

        rvPdfView = findViewById(R.id.rvPdfView);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);


        //get passsed values
        Bundle extras = getIntent().getExtras();
        // Without extras, pdfUrl stays null and is still passed to the task.
        if(extras != null) {
            pdfUrl = extras.getString("url");
        }

        new DownloadPDFTask().execute(this, getApplicationContext(), pdfUrl, "DOWNLOAD_PDF");
    }

    @Override
    protected void onDestroy() {
        // The renderer reads through pfd, so it is closed before the descriptor.
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (filePDF != null) {
            if (filePDF.exists()) {
                filePDF.delete();
            }
        }
        super.onDestroy();
    }

    @Override
    public void downloadTaskCompleted(String tag, String result) {
        Log.i(TAG, "downloadTaskCompleted : " + tag);
        Log.i(TAG, "downloadTaskCompleted : " + result);
        // The file is deleted here because filePDF is set only further down, so onDestroy, which
        // has already run, could not remove it.
        if (isDestroyed()) {  // left before the download finished: nothing to show it in
            new File(result).delete();
            return;
        }
        progressBar.setVisibility(View.GONE);
        // for PDF Download Task
        if (tag.equals("DOWNLOAD_PDF")) {
            // Only a non-empty path naming an existing file is rendered; otherwise the progress
            // bar goes away and the list stays empty with no message.
            if (!"".equals(result)) {
                filePDF = new File(result);
                if (filePDF.exists()) {

                    Log.i(TAG, "downloadTaskCompleted : " + filePDF.getPath());

                    // to get file type
                    try {
                        // The MIME type is only logged and does not gate rendering.
                        String fileext = MimeTypeMap.getFileExtensionFromUrl(URLEncoder.encode(filePDF.getPath(), "UTF-8"));
                        if (fileext != null) {
                            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileext);
                            Log.i(TAG, "type mine : " + type);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    int width;

                    try {
                        pfd = ParcelFileDescriptor.open(filePDF, ParcelFileDescriptor.MODE_READ_ONLY);
                        pdfRenderer = new PdfRenderer(pfd);

                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        width = displayMetrics.widthPixels;
                        // Pages are rendered to the full screen width in pixels, read from the
                        // default display.
                        PdfReaderAdapter pdfReaderAdapter = new PdfReaderAdapter(pdfRenderer, width);
                        rvPdfView.setLayoutManager(new LinearLayoutManager(this));
                        rvPdfView.setAdapter(pdfReaderAdapter);

                    } catch (IOException e) {
                        // If PdfRenderer fails after pfd was opened, pfd stays set and is closed
                        // in onDestroy.
                        e.printStackTrace();
                        AppUtils.showInfo(this, "No Service", "The service is not currently available. Please try again later.");
                    }

                }
            }
        }

    }//eof method

}
