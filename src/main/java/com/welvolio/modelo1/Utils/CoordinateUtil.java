package com.welvolio.modelo1.Utils;

/** Utilidades para trabajar con coordenadas numéricas. */
public final class CoordinateUtil {

    private CoordinateUtil() {
        // no instanciar
    }

    /**
     * Parsea una cadena numérica de coordenada (lat/lng) protegiéndose de problemas comunes:
     *  - Espacios normales o NBSP (U+00A0)
     *  - Separador decimal coma dentro de cadena en lugar de punto
     *  - null o vacío -> devuelve defecto
     * Si falla todo, devuelve el defecto (no lanza excepción).
     */
    public static double parse(String raw, double defecto) {
        if (raw == null) {
            return defecto;
        }
        String v = raw.trim();
        if (v.length() == 0) {
            return defecto;
        }
        v = v.replace("\u00A0", "").replace(" ", "");
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            // Reintento cambiando coma por punto
            try {
                return Double.parseDouble(v.replace(",", "."));
            } catch (NumberFormatException e2) {
                return defecto; // Último recurso
            }
        }
    }
}
