package cl.valvivan.oroinicial;

public final class R {
    private R() {
    }

    public static final class id {
        public static int btnCodice = 0x7f080041;
        public static int btnColeccion = 0x7f080042;
        public static int btnMesa = 0x7f080043;
        public static int cantidad = 0x7f080045;
        public static int detalle = 0x7f080052;
        public static int lista = 0x7f080072;
        public static int nombre = 0x7f080077;
        public static int overlay = 0x7f08007f;
        public static int preview = 0x7f080083;
        public static int thumb = 0x7f0800b6;
        public static int titulo = 0x7f0800bb;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_collection = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int item_card = 0x7f0b0021;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int apunta_carta = 0x7f0d001d;
        public static int cargando_indice = 0x7f0d0025;
        public static int carta = 0x7f0d0026;
        public static int codice = 0x7f0d0027;
        public static int mesa = 0x7f0d0028;
        public static int mi_coleccion = 0x7f0d0029;
        public static int mi_coleccion_n = 0x7f0d002a;
        public static int quitar = 0x7f0d002b;
        public static int quitar_una = 0x7f0d002c;
        public static int sin_camara = 0x7f0d002e;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_OroInicial = 0x7f0e010a;

        private style() {
        }
    }
}
