package com.pelvera.android.dniemanager;

/**
 * Esta interfaz se utiliza para notificar al usuario de las distintas fases de lectura del DNIe y
 * el error en el que haya podido fallar la lectura, en caso de darse
 */
public interface DnieCallback {

    /**
     * Métodao llamado en cada fase de lectura del DNIe, indicando el progreso total para que se pueda
     * mostrar opcionalmente en el User Interface
     * @param aProgreso progreso de la lectura del DNIe (Información interna para cada fase: 0 = Estableciendo conexión segura,
     *                  10 = Leyendo EFCOM, 20 = Leyendo datos personales del usuario, 30 = Leyendo foto del DNIe, 40 = Leyendo firma del DNIe,
     *                  50 = Leyendo datos personales del usuario de dirección, 60 = Leyendo otros datos personales del usuario,
     *                  70 = Leyendo certificado de autenticación, 80 = Leyendo certificado de firma, 100 = Completado)
     * @param aEstadoProceso Estado del proceso de lectura, para mostrar al usuario
     */
    void onProgressUpdated(int aProgreso, String aEstadoProceso);

    /**
     * Método llamado cuando se produce un error en la lectura del DNIe
     * @param aException Error/s en la lectura del DNIe
     */
    void onDnieReadError(Exception aException);

    /**
     * Método llamado cuando se completa con éxito la lectura del DNIe, devolviendo todos los datos leídos del mismo
     * @param aDnieReadResult Datos leídos del DNIe
     */
    void onDnieRead(DnieReadResult aDnieReadResult);

}
