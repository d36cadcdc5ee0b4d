/*
 * Logs the driver in from a username and password, running the LoginWS call on a background
 * thread. loguear passes the password through Md5.toMd5; doInBackground joins the username and
 * that hash with "-" and encrypts the result with Crypto before sending it with the session code.
 * When the returned user has a positive co_usuari, the session is marked as authenticated, the
 * user and person codes and an encrypted credential are stored, and control passes to
 * LauncherActivity.obtenerData. Otherwise a toast is shown.
 */
package teldenia.taxista;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.Crypto;
import teldenia.taxista.util.InicioWsRequestTaxista;
import teldenia.taxista.util.Md5;
import teldenia.taxista.util.Usuario;
import teldenia.taxista.ws.LoginWS;

public class LoginFragment extends Fragment {
    static final String TAG = "LoginActivity";

    private EditText txt_username;
    private EditText txt_password;
    private ProgressDialog procesDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG,"onCreateView");

        View view = inflater.inflate(R.layout.login, container, false);


        txt_username = (EditText) view.findViewById(R.id.username);
        txt_password = (EditText) view.findViewById(R.id.password);

        Button login_btn = (Button) view.findViewById(R.id.login_btn);
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loguear(view);
            }
        });

        return view;
    }


    public void loguear(View view) {
        String username = txt_username.getText().toString();
        String password = txt_password.getText().toString();

        // If either field is empty, only a toast is shown and no request is made; whitespace
        // passes, because isEmpty does not trim.
        if (!username.isEmpty() && !password.isEmpty()) {
            // Muestro el progresdialog
            iniciarSesion(((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().getSesion().getCo_sesion(),username, Md5.toMd5(password));

        } else {
            Toast.makeText(getActivity(), "Necesitas rellenar los campos", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The three values go to execute in the order session code, username, hash, and doInBackground
     * reads them back by that index.
     */
    private void iniciarSesion(int co_sesion, final String no_usuari, final String pw_usuari) {
        procesDialog = ProgressDialog.show(getActivity(), "", "Espere unos segundos", true, false);
        final int codigo_sesion = co_sesion;
        new AsyncTask<Object, Object, Usuario>() {
            @Override
            protected void onPostExecute(Usuario user) {
                // The fragment may be detached by the time the task ends; everything below needs
                // the activity, so it returns early.
                if (getActivity() == null) return;
                // A login counts as successful only for a non-null user whose co_usuari is
                // non-null and greater than 0; 0 or null takes the failure branch.
                if (user != null && user.getCo_usuari()!=null && user.getCo_usuari()>0) {
                    procesDialog.dismiss();
                    Log.i(TAG,"Se va a guardar el usuario");
                    ((ApplicationPT)getActivity().getApplicationContext()).getSesion_manager().iniciarSesionAutenticada(user);
                    Log.i(TAG,"Ya se guardo");


                    ((ApplicationPT)getActivity().getApplicationContext()).getPersistence_manager().registrarCodigoUsuario(getActivity(),user.getCo_usuari());
                    ((ApplicationPT)getActivity().getApplicationContext()).getPersistence_manager().registrarCodigoPersona(getActivity(),user.getPersona().getCo_person());

                    // If encryption throws, crd stays null and that null is still handed to
                    // guardarCrd.
                    String crd = null;
                    try {
                        Crypto crypto = new Crypto(getActivity());
                        crd = crypto.encrypt(no_usuari+"-"+pw_usuari);
                    } catch (Exception ex) {
                        Log.e(TAG, "no se pudo crear el crd: " + ex);
                    }
                    SesionManager.guardarCrd(getActivity().getApplicationContext(), crd);


                    // Sets the three request flags for co_caract, gcmid and nu_mennoleidos before
                    // the launcher fetches the start-up data.
                    InicioWsRequestTaxista iwsr = new InicioWsRequestTaxista();
                    iwsr.setCo_caract(true);
                    iwsr.setGcmid(true);
                    iwsr.setNu_mennoleidos(true);
                    ((LauncherActivity)getActivity()).obtenerData(codigo_sesion, ((ApplicationPT)getActivity().getApplicationContext()).getDispositivo().getCo_dispositivo(),user.getCo_usuari(), iwsr);
                } else {
                    procesDialog.dismiss();
                    Log.e(TAG,"No se ha podido obtener al usuario");
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Parece que la combinacion de usuario/password no es correcta", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                }

            }

            @Override
            protected Usuario doInBackground(Object... params) {
                Usuario usu = null;
                try {
                    Log.i(TAG,"Se va a obtener la sesion al sevidor");
                    Crypto crypto = new Crypto(getActivity());
                    String crd = crypto.encrypt(params[1]+"-"+params[2]);
                    // params[0] is a boxed Integer, and String.valueOf followed by parseInt turns
                    // the Object back into an int.
                    usu = LoginWS.iniciarSesionTaxista(Integer.parseInt(String.valueOf(params[0])), crd);
                } catch (Exception ex) {
                    // Any exception leaves usu null, which sends onPostExecute to the failure
                    // toast.
                    Log.e(TAG, "Error: " + ex);
                }

                return usu;
            }
        }.execute(co_sesion,no_usuari, pw_usuari);
    }
}
