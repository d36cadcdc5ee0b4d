/*
 * Checks that a call ride, offered by a type 4 push carrying its JSON and won by postulating and
 * then a chosen push, opens ConfirmacionLlamadaActivity with ride code 1007.
 */
package teldenia.taxista;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfirmacionLlamadaActivityTest extends PruebaBase {

    @Test
    public void llamadaGanadaAbreLaConfirmacion() {
        SolicitudesActivity solicitudes = SolicitudesActivityTest.enTurno();
        enviarPush("4", "41", "{\"id_carrera\":1007,\"co_llamad\":77}");
        // The stand-in gives a call ride only through registrarTaxistaCarreraLlamada.
        SolicitudesActivityTest.postular(solicitudes);
        enviarPush("2", "42", "1007-true");
        ConfirmacionLlamadaActivity confirmacion = siguiente(ConfirmacionLlamadaActivity.class);
        assertEquals(1007, confirmacion.getIntent().getIntExtra("co_carrer", 0));
    }
}
