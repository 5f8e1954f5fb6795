package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.dorrinia.jguidest.R;

/**
 * Fragment for the error page.
 * Its reload button puts a new WebViewFragment in place of the web view.
 */

public class NetworkErrorFragment extends Fragment {

    public static final String TAG = NetworkErrorFragment.class.getSimpleName();

    public View.OnClickListener reloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            // A new WebViewFragment is built on every click, with null and true as its arguments.
            transaction.replace(R.id.webview, WebViewFragment.newInstance(null, true), WebViewFragment.TAG);
            transaction.commit();
        }
    };

    public NetworkErrorFragment() {}

    /**
     * Lifecycle method (creation).
     * @param savedInstanceState Instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Lifecycle method (view creation).
     * @param inflater Layout inflater.
     * @param container View container where to inflate.
     * @param savedInstanceState Instance bundle
     * @return View to fill error slot.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the caller; container is still used for the layout
        // params.
        View errorView = inflater.inflate(R.layout.fragment_error, container, false);

        return errorView;
    }

    /**
     * Lifecycle method (view created).
     * @param view View.
     * @param savedInstanceState Bundle.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // fragment_error must contain reload_button, or findViewById returns null and the next
        // line throws.
        Button reloadButton = view.findViewById(R.id.reload_button);
        // reloadListener is a field, so every view this fragment creates shares the one instance.
        reloadButton.setOnClickListener(reloadListener);
    }
}
