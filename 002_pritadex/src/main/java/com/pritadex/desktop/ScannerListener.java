package com.pritadex.desktop;

/**
 * Callbacks from a scanner operation. For ScannerNative they run on the scanner's worker thread,
 * not the caller's.
 */
public interface ScannerListener <T> {
    /**
     * Chamado quando um template for obtido do scanner
     *
     * @param scanner - o objeto scanner que enviou a informação
     * @param vendor - opcional
     * @param id - identificador do template
     * @param templ - array byte com o template
     * @param quality - entre 0 e 100
     * @param user_data - informação única, associada a este scanner/id. Mantenha
     *                  o mais "leve" possível
     * @return
     */
    int onTemplate (Scanner<T> scanner, String vendor, String id, byte [] templ, byte quality, T user_data);

    /**
     * Chamado quando uma imagem estiver disponível
     *
     * @param imageBuf - buffer byte array com uma imagem normalmente em Jpeg
     * @param user_data - referencia ao user_data recebido em captureImage
     * @return 0 - caso ok
     *         Se o retorno for !=0, a captura/rotina é normalmente interrompida
     */
    int onImage (Scanner<T> scan, byte [] imageBuf, int width, int height, T user_data);

    /**
     * Chamado quando uma mensagem de status for transmitido pelo módulo
     *
     * @param msg - uma mensagem (não nulo não vazia)
     * @param user_data - referencia ao user_data recebido em captureImage ou enroll
     * @return 0 - caso ok
     *         Se o retorno for !=0, a captura/rotina é normalmente interrompida
     */
    int onMessage (Scanner<T> scan, String msg, T user_data);

    /**
     * Chamado quando a operação for concluída
     *
     * @param result - código do resultado (SCANNER_RESULT_xxxxx)
     * @param user_data - referencia ao user_data recebido em captureImage ou enroll
     * @return
     */
    int onFinished (Scanner<T> scan, int result, T user_data);
}
