package com.pritadex.utils;

/**
 * Interface que determina a obtenção de uma {@link SessionDB} geralmente essa é uma
 * classe que gerencia varias sessões de bancos, tais como sqlite, derby, etc.
 */
public interface ConnectDB {
    /**
     * Obtem uma sessão para um certo banco de dados.
     * @param consumer Classe que configura o banco, fornece os comandos sql, etc.
     * @param obs Observador das mensagens da sessão.
     * @return Sessão para um determinado banco.
     */
    public SessionDB getNewSession(ConsumerDB consumer, Observer obs);
}
