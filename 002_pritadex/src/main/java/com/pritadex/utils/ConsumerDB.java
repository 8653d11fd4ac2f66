package com.pritadex.utils;

/**
 * Interface que deve conter declarações de métodos para obter os comandos sql de um determinado banco
 * de dados. De preferência para cada conjunto de acesso na forma de Select, Update, Insert e Delete 
 * devem ser consolidados em classes {@link com.pritadex.util.Control Control}.
 * <p>
 * Uma forma de agregar esses dados em uma unica classe é fazer com que essas classes implementem esta
 * declaração e facilite a fonte dos comandos para compilar um PreparedStatment para modo de acesso x.
 * {@linkplain #getStatements() Statements} deverão ser comandos independentes do banco de dados.
 */
public interface ConsumerDB {
    /**
     * Cria o esquema do banco de dados.
     * @return texto sql com o esquema.
     */
    public String getSQLSchema();
    
    /**
     * Obtem um vetor de stings com comandos sql pré definidos seguindo a ordem:
     *  { key,sql }+
     * @return
     */
    public String []getStatements();
    
    /**
     * Obtem array de alterações para o banco de dados.
     * @param version Última versão alterada no banco.
     * @return
     */
    public String []getSQLChangeSchema(int version);
}
