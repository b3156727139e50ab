/*
 * Displays one InfoObra taken from the fragment arguments and passes a tap on the close button to
 * the host activity. newInstance stores the object as a Parcelable under ARG_INFO. onAttach
 * requires the host to implement OnInfoObraFragmentListener and keeps it until onDetach.
 * onCreateView reads the argument back, fills the title and text views, and wires the close button
 * to the listener. The lifecycle order matters: onAttach sets the listener before the view and its
 * click handler are built.
 */
package cysator.madpixel.com.secondcanvaslibrary.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cysator.madpixel.com.secondcanvaslibrary.R;
import cysator.madpixel.com.secondcanvaslibrary.beans.InfoObra;
import cysator.madpixel.com.secondcanvaslibrary.interfaces.MainInterfaces;

/**
 * Shows the title and the text of an InfoObra; its close control tells the host.
 */
public class HomeInfoFragment extends Fragment {

    /**
     * Bundle key shared by newInstance and onCreateView; both must use the same string, or the
     * InfoObra is not found.
     */
    private static final String ARG_INFO = "infoParam";

    private InfoObra mInfoObra;
    private MainInterfaces.OnInfoObraFragmentListener mListener;

    public static HomeInfoFragment newInstance(InfoObra infoObra) {
        HomeInfoFragment fragment = new HomeInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_INFO, infoObra);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainInterfaces.OnInfoObraFragmentListener) {
            mListener = (MainInterfaces.OnInfoObraFragmentListener) context;
        } else {
            // Fails as soon as the fragment is attached to a host without the listener, not later
            // on the first close tap.
            throw new RuntimeException(context.toString() + " must implement OnInfoObraFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_info, container, false);

        // The object is read from the arguments each time the view is created, so a recreated view
        // gets it again.
        if (getArguments() != null)
            mInfoObra = getArguments().getParcelable(ARG_INFO);

        // Without arguments, or with a null InfoObra, the layout keeps its default texts, but the
        // close button is still wired.
        if (mInfoObra != null) {
            ((TextView) view.findViewById(R.id.tvTitulo)).setText(mInfoObra.getTitulo());
            ((TextView) view.findViewById(R.id.tvTexto)).setText(mInfoObra.getTexto());
        }

        view.findViewById(R.id.btnCerrar).setOnClickListener(v -> mListener.onCloseFragmentInteraction());
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
