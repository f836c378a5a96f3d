/*
 * Entry point of the program: on the first startApp it builds the game canvas by passing itself to
 * the RandomUtil constructor and makes that canvas the current display. It also holds three public
 * four-entry tables of Spanish text: mission titles, mission briefings and boss briefings.
 * pauseApp and destroyApp do nothing, so all game state stays with the canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ATOM extends MIDlet {

    private Canvas canvas;
    /**
     * Entries at the same index in the three tables belong to the same mission.
     */
    public static final String[] MISSION_TITLES = {
        "MISION 1", "MISION 2", "MISION 3", "MISION 4"
    };
    public static final String[] MISSION_INTROS = {
        "HEMOS REGISTRADO ACTIVIDAD DE LA BANDA DE PAINE EN LANDMARK. AXEL, TE ENCARGARAS DE RESTABLECER EL ORDEN. POSIBLEMENTE FLESH ANDE DETRAS DE ESTO.", "ATAQUES SOSPECHOSOS EN LA COSTA DE LANDMARK. ENVIAREMOS LA UNIDAD SUBACUATICA A CARGO DE SHARK. CUIDADO, SE HAN AVISTADO ENGENDROS MECANICOS.", "PAINE HA ESTABLECIDO UNA BASE AEREA DONDE ESTA CONSTRUYENDO UNA FLOTA DE NAVES DE COMBATE. HAWK, TE ENCARGARAS DE LLEGAR ALLI Y ACABAR CON LA AMENAZA.", "HEMOS DESCUBIERTO A PAINE. AXEL, TIENES LAS COORDENADAS, ENCUENTRALO Y DETENLO. ES EL MAS PELIGROSO DE TODOS, ASI QUE USA TU INGENIO PARA DERROTARLE."
    };
    public static final String[] BOSS_INTROS = {
        "\u00a1ATENCION! FLESH HUYE EN UN VEHICULO HACIA LA ZONA INDUSTRIAL. PROBABLEMENTE TRATE DE HACERSE FUERTE ALLI. DEBES NEUTRALIZARLE CUANTO ANTES.", "LLEGAN INFORMES QUE APUNTAN A QUE EL MALVADO SPYDAH DIRIGE LOS ATAQUES DESDE UNA GRUTA SUBMARINA. \u00a1ENCUENTRALE Y ACABA CON ESTA PESADILLA!", "HEMOS LOCALIZADO LA BASE DE OPERACIONES AEREAS DE PAINE. HAWK, DIRIGETE ALLI Y CUIDATE DE DRAGON Y SUS TECNICAS NINJA.", "PAINE HA EMPRENDIDO LA HUIDA A TRAVES DE SU BASE SECRETA. DEBES DETENERLE ANTES DE QUE PUEDA HUIR Y CONTINUAR CON SU TERRORIFICO PLAN."
    };

    public final void startApp() throws MIDletStateChangeException {
        // The null check means a resume after pauseApp keeps the running canvas and its state
        // instead of building a new one.
        if (this.canvas == null) {
            Display.getDisplay(this).setCurrent(this.canvas = new RandomUtil(this));
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean z) throws MIDletStateChangeException {
    }
}
