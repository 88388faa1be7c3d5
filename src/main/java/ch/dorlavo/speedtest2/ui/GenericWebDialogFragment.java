package ch.dorlavo.speedtest2.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.dorlavo.speedtest.R;

/**
 * Dialog that shows an HTML text from a string resource in a WebView, with an OK button. Used for
 * the help, about, changelog and licence texts. Title and text are set before it is shown.
 */
public class GenericWebDialogFragment extends DialogFragment {

    protected WebView webView;

    private int titleResource = -1;
    private int htmlResource = -1;
    private boolean enableJavascript = false;

    /** By default OK only closes the dialog. */
    private View.OnClickListener onOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public GenericWebDialogFragment() {
        setStyle(STYLE_NORMAL, R.style.dorlavoDialog_Fragment);
    }

    public void setTitleResource(int titleResource) {
        this.titleResource = titleResource;
    }

    public void setHtmlResource(int htmlResource) {
        this.htmlResource = htmlResource;
    }

    public void setEnableJavascript(boolean enableJavascript) {
        this.enableJavascript = enableJavascript;
    }

    public void setOnOkClickListener(View.OnClickListener onOkClickListener) {
        this.onOkClickListener = onOkClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getShowsDialog() && titleResource != -1) {
            getDialog().setTitle(titleResource);
        }

        View view = inflater.inflate(R.layout.fragment_web_dialog, container, false);

        webView = (WebView) view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(enableJavascript);
        if (htmlResource != -1) {
            webView.loadDataWithBaseURL(null, getString(htmlResource), "text/html", "UTF-8", null);
        }

        view.findViewById(R.id.buttonOk).setOnClickListener(onOkClickListener);
        return view;
    }
}
