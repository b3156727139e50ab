/*
 * Shows the items on sale for one obra and purchase, and keeps their bought state in step with the
 * store. The ids travel as fragment arguments and are read when the view exists; the rows are then
 * loaded from DBHelper, marked bought from ComprasHelperDB, and the same map is handed to the host
 * for prices. The host answers through UpdatePreciosRecyclerView and updateCompraOk, and the
 * adapter always reads the current mCompras.
 */
package cysator.madpixel.com.secondcanvaslibrary.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import cysator.madpixel.com.secondcanvaslibrary.R;
import cysator.madpixel.com.secondcanvaslibrary.beans.Compra;
import cysator.madpixel.com.secondcanvaslibrary.db.DBHelper;
import cysator.madpixel.com.secondcanvaslibrary.db.helpers.compras.ComprasHelperDB;
import cysator.madpixel.com.secondcanvaslibrary.interfaces.MainInterfaces;

/**
 * Lists the items on sale for an obra and a purchase, with their prices and a buy control; the
 * host fills in the prices from the store and handles the clicks.
 */
public class ComprasFragment extends Fragment {

    private static final String ARG_IDOBRA = "idObra";
    private static final String ARG_IDCOMPRA = "idCompra";

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private MainInterfaces.OnComprasFragmentListener mListener;
    /**
     * Replaced by the database load and by each price update; the adapter reads it on every call,
     * so a new map shows after a notify.
     */
    private LinkedHashMap<String, Compra> mCompras = new LinkedHashMap<>();
    private final ComprasAdapter mAdapter = new ComprasAdapter();

    public static ComprasFragment newInstance(Integer idObra, Integer idCompra) {
        ComprasFragment fragment = new ComprasFragment();
        Bundle args = new Bundle();
        // putInt unboxes, so a null id throws NullPointerException here.
        args.putInt(ARG_IDOBRA, idObra);
        args.putInt(ARG_IDCOMPRA, idCompra);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainInterfaces.OnComprasFragmentListener) {
            mListener = (MainInterfaces.OnComprasFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnComprasFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compras, container, false);

        RecyclerView rvCompras = view.findViewById(R.id.rvCompras);
        rvCompras.setLayoutManager(new LinearLayoutManager(getContext()));
        rvCompras.setAdapter(mAdapter);

        view.findViewById(R.id.btnCerrar).setOnClickListener(v -> mListener.onCloseFragmentInteraction());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // -1 is used when an argument is missing, and DBHelper treats -1 as no filter on that
        // field.
        mCompras = DBHelper.getComprasEnVenta(requireContext(), requireArguments().getInt(ARG_IDOBRA, -1),
                requireArguments().getInt(ARG_IDCOMPRA, -1));
        for (Compra compra : mCompras.values())
            compra.setbComprado(ComprasHelperDB.isProductoComprado(requireContext(), compra.getcCodCompraProducto()));
        mAdapter.notifyDataSetChanged();

        // The host receives the fragment's own map, so the Compra objects it updates are the ones
        // the list shows.
        mListener.updatePreciosProducts(mCompras);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Shows the prices and bought flags that the store gave.
     */
    public void UpdatePreciosRecyclerView(LinkedHashMap<String, Compra> cCompras) {
        mCompras = cCompras;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the bought item in ComprasHelperDB, once, and shows it as bought.
     */
    public void updateCompraOk(Context context, String sku) {
        // Checked first so that a repeated success adds the product only once.
        if (!ComprasHelperDB.isProductoComprado(context, sku))
            ComprasHelperDB.addProductoComprado(context, sku);

        // A sku that is not in the list is still stored as bought but changes no row.
        Compra compra = mCompras.get(sku);
        if (compra != null)
            compra.setbComprado(true);
        mAdapter.notifyDataSetChanged();
    }

    private class ComprasAdapter extends RecyclerView.Adapter<CompraViewHolder> {

        /**
         * Copied on each call so that a position indexes the map's insertion order.
         */
        private List<Compra> items() {
            return new ArrayList<>(mCompras.values());
        }

        @NonNull
        @Override
        public CompraViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CompraViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_compra, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CompraViewHolder holder, int position) {
            Compra compra = items().get(position);
            holder.tvTitulo.setText(compra.getcTitulo());
            holder.tvPrecio.setText(compra.getcPrecio());
            // A bought item gets a disabled button with the comprado string instead of comprar.
            holder.btnComprar.setEnabled(!compra.isbComprado());
            holder.btnComprar.setText(compra.isbComprado() ? R.string.comprado : R.string.comprar);
            // The click passes this row's product code to the host and does nothing once the
            // fragment is detached.
            holder.btnComprar.setOnClickListener(v -> {
                if (mListener != null)
                    mListener.onCompraClick(compra.getcCodCompraProducto());
            });
        }

        @Override
        public int getItemCount() {
            // Counts the current map, matching what items() copies.
            return mCompras.size();
        }
    }

    private static class CompraViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitulo;
        final TextView tvPrecio;
        final Button btnComprar;

        CompraViewHolder(View itemView) {
            super(itemView);
            tvTitulo = itemView.findViewById(R.id.tvTitulo);
            tvPrecio = itemView.findViewById(R.id.tvPrecio);
            btnComprar = itemView.findViewById(R.id.btnComprar);
        }
    }
}
