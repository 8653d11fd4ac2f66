package com.pritadex.utils;

/**
 * Implementa call backs do progresso de requisicao http.
 */
public interface HTTPListener<T> {
  /**
   * Requisicao HTTP sera enviada.
   * @param ctx usuario contexto.
   * @return sera aceito apenas se retornar <b>true</b>.
   */
  default boolean onStart(T ctx) {
    // All callbacks accept by default. An implementer overrides only the ones it needs.
    return true;
  }
  
  /**
   * Indica falha de conexao.
   */
  default void onFail(T ctx, String msg) {
    return;
  }
  
  /**
   * Requisicao http finalizado.
   */
  default void onFinished(T ctx) {
    return;
  }
  /**
   * Requisicao header HTTP.
   * @return requisicao sera aceito apenas se retornar <b>true</b>.
   */
  default boolean onHeaderRequest(T ctx) {
    return true;
  }
  
  /**
   * Resposta header HTTP.
   * @return resposta sera aceito apenas se retornar <b>true</b>.
   */
  default boolean onHeaderResponse(T ctx) {
    return true;
  }
  
  /**
   * Progresso da conexao.
   *
   * @param total tamanho total.
   * @param bytes progresso em relacao a total.
   * @return true efetua a leitura do bloco.
   * @return false cancela conexao.
   */
  default boolean onProgress(T ctx, int total, int bytes) {
    // The default keeps reading every block.
    return true;
  }
}
