package teldenia.taxista;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one stop of a trip, with a title and an address, taken from the fragment arguments.
 */
public class ParadaItemFragment extends Fragment {
    // the fragment initialization parameters
	private static final String TITULO_PARAM = "titulo";
	private static final String DIRECCION_PARAM = "direccion";
	private static final String IMG_PARADA_PARAM = "img_parada";

	private String titulo;
    private String direccion;
    private int img_parada;
    
    /** Use this factory method to create a new instance.
     @param titulo titulo de la parada.
     @param direccion direccion de la parada.
     @param img_parada imagen de la parada.
     @return A new instance of fragment ParadaItemFragment.
     */
    public static ParadaItemFragment newInstance(String titulo, String direccion, int img_parada) {
        // Values go in through arguments so they survive when the system recreates the fragment.
        // img_parada is read but never shown in the view.
        ParadaItemFragment fragment = new ParadaItemFragment();
        Bundle args = new Bundle();
        args.putString(TITULO_PARAM, titulo);
        args.putString(DIRECCION_PARAM, direccion);
        args.putInt(IMG_PARADA_PARAM, img_parada);
        fragment.setArguments(args);
        // setRetainInstance keeps this instance, and its fields, alive across configuration
        // changes of the host activity.
        fragment.setRetainInstance(true);
        return fragment;
    }
    
    public ParadaItemFragment() {
    // Required empty public constructor
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null if the fragment was built without newInstance, so this would throw.
        titulo = getArguments().getString(TITULO_PARAM);
        direccion = getArguments().getString(DIRECCION_PARAM);
        img_parada = getArguments().getInt(IMG_PARADA_PARAM);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.parada_carrera_item, container, false);
        // se cargan los datos desde los argumentos del fragmento
        ((TextView)root.findViewById(R.id.titulo_parada_lbl)).setText(titulo);
        ((TextView)root.findViewById(R.id.direccion_parada_lbl)).setText(direccion);
        return root;
    }
    
}
