package com.pritadex.utils;

/**
 * Interface que uma classe deve implementar para ouvir o {@link Producer}.
 * Deve saber introduzir uma identificação para que determinado {@link Producer} abra 
 * ainda mais {@link ConcurrentListener} para então adiconar à ele todos os observadores
 * dos mesmos.
 * Esta interface ouvirá os dados do {@link Producer}.
 * @param <T>
 */
public interface ConcurrentListener <T>{
    /**
     * Evento quando {@link Producer} completar uma requisição.
     * @param key Chave que identificou {@link Consumer}.
     * @param p Objeto produtor.
     * @param fields Campos que foram enviados para produtor.
     * @param array Dados retornados em formato texto.
     */
    public void onData(T key, Producer p, String []fields, String array);
    /**
     * Evento quando {@link Producer} completar uma requisição.
     * @param key Chave que identificou {@link Consumer}.
     * @param p Objeto produtor.
     * @param fields Campos que foram enviados para produtor.
     * @param data Dados retornados em formato binário.
     */
    public void onData(T key, Producer p, String []fields, byte[] data);
    /**
     * Evento quando {@link Producer} não conseguiu retornar um {@link ConcurrentListener#onData(java.lang.Object, com.pritadex.utils.Producer, java.lang.String[], java.lang.String) <i>onData</i>}.
     * @param key Chave que identificou {@link Consumer}.
     * @param p Objeto produtor.
     * @param fields Campos que foram enviados ou tentaram ser enviados ao produtor.
     */
    public void onFail(T key, Producer p, String []fields);
}
