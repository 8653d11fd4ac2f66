/*
 * Holds every SQL statement the program runs, each written twice: once for an embedded SQLite file
 * and once for a PostgreSQL server whose tables carry an ifmodulo_ prefix. Each public String[]
 * puts the two texts at the indices named by SQLITE and PGSQL, so a caller picks the dialect by
 * indexing with the constant for its connection. changeTable lists SQLite schema changes under
 * rising numbers. The statements share state columns that callers move through a cycle:
 * pessoa_equipamento.situacao runs 1, 2, then 3 or 4, which Select_status_pessoa labels 'espera',
 * 'processando', 'ok' and 'erro'. Separately, sincronizado flags on events, results and biometrics
 * start at 0 and are set to 1 by the Update_sync_* statements, and the rollback statements set
 * them back to 0. Devices are matched by codigo_ifponto in some statements and by numero in
 * others, and link rows are filled by INSERT ... SELECT lookups, so parent rows must exist first.
 */
package com.pritadex.ifponto;

/**
 * Has only static constants and no instance state, so the class is used by name and its strings
 * never change at run time.
 */
public class SQL {
    /**
     * Index of the SQLite text in the statement arrays: every public array below is built as
     * {..._SQLITE, ..._PGSQL}, so element 0 is always the SQLite form.
     */
    public static final int SQLITE = 0;
    /**
     * Index of the PostgreSQL text. The arrays have exactly two elements, so indexing with any
     * other value, such as 2, throws ArrayIndexOutOfBoundsException.
     */
    public static final int PGSQL = 1;

    /**
     * Every entry targets SQLITE, and the numbers rise from entry to entry, so the array is in
     * ascending order. The first change drops and re-adds sincronizado, which resets every row to
     * the default 0. It then sets 1 only on events with datahora before two days ago. ativo is
     * re-added with default 1, so every equipamento comes out active. The 19440 change empties the
     * level and interval tables before adding codigo_ifponto as NOT NULL with no default, so no
     * existing row lacks a value. The 19402 indexes cover the situacao, sincronizado, nsr and
     * datahora columns that queries below filter or sort on.
     */
    public static final SQLChange[] changeTable = new SQLChange[]{
            new SQLChange(SQLITE, 19346, new String[]{
                "ALTER TABLE evento DROP COLUMN sincronizado;",
                "ALTER TABLE evento ADD COLUMN sincronizado INTEGER NOT NULL DEFAULT 0;",
                "ALTER TABLE biometria DROP COLUMN sincronizado;",
                "ALTER TABLE biometria ADD COLUMN sincronizado INTEGER NOT NULL DEFAULT 0;",
                "ALTER TABLE pessoa_equipamento DROP COLUMN sincronizado;",
                "ALTER TABLE pessoa_equipamento ADD COLUMN sincronizado INTEGER NOT NULL DEFAULT 0;",
                "ALTER TABLE equipamento DROP COLUMN ativo;",
                "ALTER TABLE equipamento ADD COLUMN ativo INTEGER NOT NULL DEFAULT 1;",
                "UPDATE evento SET sincronizado = 1 WHERE datahora < DATE(CURRENT_TIMESTAMP, '-2 day');"
            }),
            new SQLChange(SQLITE, 19363, new String[]{
                "ALTER TABLE evento ADD COLUMN tipo_evento INTEGER NOT NULL DEFAULT -1;"
            }),
            new SQLChange(SQLITE, 19402, new String[]{
                "CREATE INDEX pessoa_equipamento_situacao_index ON pessoa_equipamento (situacao);",
                "CREATE INDEX pessoa_equipamento_sincronizado_index ON pessoa_equipamento (sincronizado);",
                "CREATE INDEX biometria_sincronizado_index ON biometria (sincronizado);",
                "CREATE INDEX pessoa_pis_index ON pessoa (pis);",
                "CREATE INDEX evento_sincronizado_index ON evento (sincronizado);",

                "CREATE INDEX evento_datahora_index ON evento (datahora);",
                "CREATE INDEX evento_nsr_index ON evento (nsr);"
            }),
            new SQLChange(SQLITE, 19432, new String[]{
                "CREATE TABLE nivel ( \n" +
                    "\tid INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
                    "\tdtupdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, \n" +
                    "\tnome TEXT NOT NULL DEFAULT '' UNIQUE, \n" +
                    "\tdescricao TEXT NOT NULL DEFAULT '');",
                "CREATE TABLE equipamento_nivel ( \n" +
                    "\tid INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
                    "\tdtupdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, \n" +
                    "\tnivel_id INTEGER NOT NULL, \n" +
                    "\tequipamento_id INTEGER NOT NULL, \n" +
                    "\tUNIQUE(nivel_id, equipamento_id));",
                "CREATE TABLE pessoa_nivel ( \n" +
                    "\tid INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
                    "\tdtupdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, \n" +
                    "\tpessoa_id INTEGER NOT NULL, \n" +
                    "\tnivel_id INTEGER NOT NULL, \n" +
                    "\tdtinicio TIMESTAMP NULL, \n" +
                    "\tdtfim TIMESTAMP NULL, \n" +
                    "\tUNIQUE(nivel_id, pessoa_id));",
                "CREATE TABLE intervalo ( \n" +
                    "\tid INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
                    "\tdtupdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, \n" +
                    "\tnome TEXT NOT NULL DEFAULT '' UNIQUE, \n" +
                    "\tinicio TIME NOT NULL, \n" +
                    "\tfim TIME NOT NULL, \n" +
                    "\t-- 1   - Todo dia\n" +
                    "\t-- 2   - Domingo\n" +
                    "\t-- 4   - Segunda\n" +
                    "\t-- 8   - Ter\u00e7a\n" +
                    "\t-- 16  - Quarta\n" +
                    "\t-- 32  - Quinta\n" +
                    "\t-- 64  - Sexta\n" +
                    "\t-- 128 - Sabado\n" +
                    "\t-- 256 - Feriado\n" +
                    "\tdia INTEGER NOT NULL DEFAULT 1, \n" +
                    "\tUNIQUE(inicio, fim, dia));",
                "CREATE TABLE intervalo_equipamento_nivel ( \n" +
                    "\tid INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
                    "\tdtupdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, \n" +
                    "\tintervalo_id INTEGER NOT NULL, \n" +
                    "\tequipamento_nivel_id INTEGER NOT NULL, \n" +
                    "\tsentido CHAR(1) DEFAULT 'A' NOT NULL, \n" +
                    "\tUNIQUE(intervalo_id, equipamento_nivel_id));",
            }),
            new SQLChange(SQLITE, 19440, new String[]{
                "DELETE FROM nivel;",
                "DELETE FROM pessoa_nivel;",
                "DELETE FROM intervalo;",
                "DELETE FROM intervalo_equipamento_nivel;",
                "DELETE FROM equipamento_nivel;",

                "ALTER TABLE nivel ADD COLUMN codigo_ifponto INTEGER NOT NULL;",
                "ALTER TABLE intervalo ADD COLUMN codigo_ifponto INTEGER NOT NULL;",

                "ALTER TABLE equipamento_nivel ADD COLUMN codigo_ifponto INTEGER NOT NULL;"
            }),
            new SQLChange(SQLITE, 19492, new String[]{
                "ALTER TABLE pessoa ADD COLUMN cpf TEXT;",
            })
    };

    /**
     * Takes nine placeholders in column order, from codigo_ifponto through config. SQLite stores
     * each bound value as given, under its dynamic typing.
     */
    protected static final String Insert_equipamento_SQLITE = "INSERT INTO equipamento(codigo_ifponto,numero,modelo,nome,ip,porta,login,senha,config) VALUES(?,?,?,?,?,?,?,?,?);";
    /**
     * Casts porta and the two numeric codes to INTEGER. It parses config with ?::json, so text
     * that is not valid JSON makes the insert fail instead of being stored.
     */
    protected static final String Insert_equipamento_PGSQL  = "INSERT INTO ifmodulo_equipamento(codigo_ifponto,numero,modelo,nome,ip,porta,login,senha,config) VALUES(CAST(? AS INTEGER),CAST(? AS INTEGER),?,?,?,CAST(? AS INTEGER),?,?,to_json(?::json));";
    /**
     * Both forms take the same nine placeholders in the same order, so one sequence of bind calls
     * serves either dialect once the index is chosen.
     */
    public static final String[] Insert_equipamento = new String[]{Insert_equipamento_SQLITE, Insert_equipamento_PGSQL};

    /**
     * Besides the given fields, this sets ativo back to 1 and refreshes dtupdated. Placeholder
     * order is modelo, nome, ip, porta, login, senha, config, timediff, then the codigo_ifponto
     * key. An unknown code changes no row and the update count is 0.
     */
    protected static final String Update_equipamento_SQLITE = "UPDATE equipamento SET ativo = 1, dtupdated = CURRENT_TIMESTAMP, modelo = ?, nome = ?, ip = ?, porta = ?, login = ?, senha = ?, config = ?, timediff = ? WHERE codigo_ifponto = ?;";
    protected static final String Update_equipamento_PGSQL  = "UPDATE ifmodulo_equipamento SET ativo = 1, dtupdated = CURRENT_TIMESTAMP, modelo = ?, nome = ?, ip = ?, porta = CAST(? AS INTEGER), login = ?, senha = ?, config = to_json(?::json), timediff = CAST(? AS INTEGER) WHERE codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Update_equipamento = new String[]{Update_equipamento_SQLITE, Update_equipamento_PGSQL};

    /**
     * Marks every equipamento inactive, since there is no WHERE clause. If this runs first and
     * Update_equipamento then runs for each device in a new list, ativo = 1 is left only on the
     * devices updated afterwards.
     */
    protected static final String Update_inativa_equipamentos_SQLITE = "UPDATE equipamento SET ativo = 0;";
    protected static final String Update_inativa_equipamentos_PGSQL  = "UPDATE ifmodulo_equipamento SET ativo = 0;";
    public static final String[] Update_inativa_equipamentos = new String[]{Update_inativa_equipamentos_SQLITE, Update_inativa_equipamentos_PGSQL};

    /**
     * Stores a device's nsr position, keyed by codigo_ifponto. Update_Recollect_All_Nsr later
     * rewinds this same column on all devices at once.
     */
    protected static final String Update_equipamento_nsr_SQLITE = "UPDATE equipamento SET nsr = ? WHERE codigo_ifponto = ?;";
    protected static final String Update_equipamento_nsr_PGSQL  = "UPDATE ifmodulo_equipamento SET nsr = CAST(? AS INTEGER) WHERE codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Update_equipamento_nsr = new String[]{Update_equipamento_nsr_SQLITE, Update_equipamento_nsr_PGSQL};

    /**
     * Keeps siin_nsr separate from nsr. Select_device_nro and Select_device_cod return it, while
     * Select_devices does not.
     */
    protected static final String Update_equipamento_siin_nsr_SQLITE = "UPDATE equipamento SET siin_nsr = ? WHERE codigo_ifponto = ?;";
    protected static final String Update_equipamento_siin_nsr_PGSQL  = "UPDATE ifmodulo_equipamento SET siin_nsr = CAST(? AS INTEGER) WHERE codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Update_equipamento_siin_nsr = new String[]{Update_equipamento_siin_nsr_SQLITE, Update_equipamento_siin_nsr_PGSQL};

    /**
     * Moves every device's nsr back by the bound amount without going below 1. Example, binding
     * 100 to both placeholders: a device at nsr 250 becomes 150, and devices at 100 or 80 become
     * 1. The two placeholders are bound separately. Giving both the same value, as in the example,
     * keeps every result at 1 or more, because nsr - 100 is taken only when nsr exceeds 100.
     */
    protected static final String Update_Recollect_All_Nsr_SQLITE = "UPDATE equipamento SET nsr = CASE WHEN nsr <= ? THEN 1 ELSE (nsr - ?) END;";
    protected static final String Update_Recollect_All_Nsr_PGSQL  = "UPDATE ifmodulo_equipamento SET nsr = CASE WHEN nsr <= CAST(? AS INTEGER) THEN 1 ELSE (nsr - CAST(? AS INTEGER)) END;";
    public static final String[] Update_Recollect_All_Nsr = new String[]{Update_Recollect_All_Nsr_SQLITE, Update_Recollect_All_Nsr_PGSQL};

    /**
     * The PostgreSQL form parses the status text as JSON, so malformed text fails the update.
     * SQLite stores the string as given.
     */
    protected static final String Update_equipamento_status_SQLITE = "UPDATE equipamento SET status = ? WHERE codigo_ifponto = ?;";
    protected static final String Update_equipamento_status_PGSQL  = "UPDATE ifmodulo_equipamento SET status = to_json(?::json) WHERE codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Update_equipamento_status = new String[]{Update_equipamento_status_SQLITE, Update_equipamento_status_PGSQL};

    /**
     * Six placeholders: codigo_ifponto, nome, pis, cpf, id_ifponto, verificar_biometria. The cpf
     * column comes from the 19492 change in changeTable.
     */
    protected static final String Insert_pessoa_SQLITE = "INSERT INTO pessoa(codigo_ifponto,nome,pis,cpf,id_ifponto,verificar_biometria) VALUES (?,?,?,?,?,?);";
    protected static final String Insert_pessoa_PGSQL  = "INSERT INTO ifmodulo_pessoa(codigo_ifponto,nome,pis,cpf,id_ifponto,verificar_biometria) VALUES (CAST(? AS INTEGER),?,?,?,?,CAST(? AS INTEGER));";
    public static final String[] Insert_pessoa = new String[]{Insert_pessoa_SQLITE, Insert_pessoa_PGSQL};

    /**
     * Updates by codigo_ifponto, which is bound last after the five field values. dtupdated is
     * refreshed on each matched row.
     */
    protected static final String Update_pessoa_SQLITE = "UPDATE pessoa SET dtupdated = CURRENT_TIMESTAMP, nome = ?, pis = ?, cpf = ?, id_ifponto = ?, verificar_biometria = ? WHERE codigo_ifponto = ?;";
    protected static final String Update_pessoa_PGSQL  = "UPDATE ifmodulo_pessoa SET dtupdated = CURRENT_TIMESTAMP, nome = ?, pis = ?, cpf = ?, id_ifponto = ?, verificar_biometria = CAST(? AS INTEGER) WHERE codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Update_pessoa = new String[]{Update_pessoa_SQLITE, Update_pessoa_PGSQL};

    /**
     * Resolves both internal ids with a cross join filtered on the two codes, so the row count
     * inserted is the number of matching equipamento rows times matching pessoa rows. If either
     * code is unknown, nothing is inserted. Placeholder order is the link's own codigo_ifponto,
     * operacao, the device code, then the person code.
     */
    protected static final String Insert_pessoa_equipamento_SQLITE = "INSERT INTO pessoa_equipamento(equipamento_id,pessoa_id, codigo_ifponto, operacao) SELECT e.id, p.id, ?, ? FROM equipamento e, pessoa p WHERE e.codigo_ifponto = ? AND p.codigo_ifponto = ?;";
    protected static final String Insert_pessoa_equipamento_PGSQL  = "INSERT INTO ifmodulo_pessoa_equipamento(equipamento_id,pessoa_id, codigo_ifponto, operacao) SELECT e.id, p.id, CAST(? AS INTEGER), ? FROM ifmodulo_equipamento e, ifmodulo_pessoa p WHERE e.codigo_ifponto = CAST(? AS INTEGER) AND p.codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Insert_pessoa_equipamento = new String[]{Insert_pessoa_equipamento_SQLITE, Insert_pessoa_equipamento_PGSQL};

    /**
     * Returns every device's codigo_ifponto next to its internal id. This lets a caller turn codes
     * into the ids that Update_pessoa_equipamento takes.
     */
    protected static final String Select_equipamento_SQLITE = "SELECT codigo_ifponto, id FROM equipamento;";
    protected static final String Select_equipamento_PGSQL  = "SELECT codigo_ifponto, id FROM ifmodulo_equipamento;";
    public static final String[] Select_equipamento = new String[]{Select_equipamento_SQLITE, Select_equipamento_PGSQL};


    /**
     * Returns the same code-to-id pairs for every pessoa row, with no filter.
     */
    protected static final String Select_pessoa_SQLITE = "SELECT codigo_ifponto, id FROM pessoa;";
    protected static final String Select_pessoa_PGSQL  = "SELECT codigo_ifponto, id FROM ifmodulo_pessoa;";
    public static final String[] Select_pessoa = new String[]{Select_pessoa_SQLITE, Select_pessoa_PGSQL};

    /**
     * Requeues a link: it sets situacao 1, sincronizado 0 and a blank descricao, so even a link
     * that had finished at 3 or 4 is returned again by Select_pendentes. It is keyed by the
     * internal equipamento_id and pessoa_id, which are bound last, after the new codigo_ifponto
     * and operacao.
     */
    protected static final String Update_pessoa_equipamento_SQLITE = "UPDATE pessoa_equipamento SET dtupdated = CURRENT_TIMESTAMP, situacao = 1, sincronizado = 0, descricao = '', codigo_ifponto = ?, operacao = ? WHERE equipamento_id = ? AND pessoa_id = ?;";
    protected static final String Update_pessoa_equipamento_PGSQL  = "UPDATE ifmodulo_pessoa_equipamento SET dtupdated = CURRENT_TIMESTAMP, situacao = 1, sincronizado = 0, descricao = '', codigo_ifponto = CAST(? AS INTEGER), operacao = ? WHERE equipamento_id = CAST(? AS INTEGER) AND pessoa_id = CAST(? AS INTEGER);";
    public static final String[] Update_pessoa_equipamento = new String[]{Update_pessoa_equipamento_SQLITE, Update_pessoa_equipamento_PGSQL};

    /**
     * Applies one situacao and descricao to every link still at situacao 1, on all devices at
     * once, since nothing filters by equipamento.
     */
    protected static final String Update_pessoa_equipamento_biodesk_SQLITE = "UPDATE pessoa_equipamento SET situacao = ?, descricao = ? WHERE situacao = 1;";
    protected static final String Update_pessoa_equipamento_biodesk_PGSQL  = "UPDATE ifmodulo_pessoa_equipamento SET situacao = CAST(? AS INTEGER), descricao = ? WHERE situacao = 1;";
    public static final String[] Update_pessoa_equipamento_biodesk = new String[]{Update_pessoa_equipamento_biodesk_SQLITE, Update_pessoa_equipamento_biodesk_PGSQL};

    /**
     * Removes all cards of the person whose codigo_ifponto is bound. This is a subquery delete, so
     * an unknown code deletes nothing.
     */
    protected static final String Delete_cartoes_SQLITE = "DELETE FROM cartao WHERE pessoa_id IN (SELECT id FROM pessoa WHERE codigo_ifponto = ?);";
    protected static final String Delete_cartoes_PGSQL  = "DELETE FROM ifmodulo_cartao WHERE pessoa_id IN (SELECT id FROM ifmodulo_pessoa WHERE codigo_ifponto = CAST(? AS INTEGER));";
    public static final String[] Delete_cartoes = new String[]{Delete_cartoes_SQLITE, Delete_cartoes_PGSQL};

    /**
     * Removes cards by their numero alone, whichever person holds them.
     */
    protected static final String Delete_cartao_SQLITE = "DELETE FROM cartao WHERE numero = ?;";
    protected static final String Delete_cartao_PGSQL  = "DELETE FROM ifmodulo_cartao WHERE numero = CAST(? AS INTEGER);";
    public static final String[] Delete_cartao = new String[]{Delete_cartao_SQLITE, Delete_cartao_PGSQL};

    /**
     * Eight placeholders: seven card fields, then the person's codigo_ifponto. The SELECT over
     * pessoa inserts nothing when that code is unknown.
     */
    protected static final String Insert_cartao_SQLITE = "INSERT INTO cartao(pessoa_id,numero,tipo,tecnologia,hrinicio,hrfim,liberador,ativo) SELECT p.id,?,?,?,?,?,?,? FROM pessoa p WHERE p.codigo_ifponto = ?;";
    /**
     * NULLIF(?, '') turns an empty hrinicio or hrfim into NULL. Any other text must match
     * 'YYYY-MM-DD HH24:MI:SS' for TO_TIMESTAMP to read it.
     */
    protected static final String Insert_cartao_PGSQL  = "INSERT INTO ifmodulo_cartao(pessoa_id,numero,tipo,tecnologia,hrinicio,hrfim,liberador,ativo) SELECT p.id,CAST(? AS INTEGER),?,?,TO_TIMESTAMP(NULLIF(?,''),'YYYY-MM-DD HH24:MI:SS'),TO_TIMESTAMP(NULLIF(?,''),'YYYY-MM-DD HH24:MI:SS'),CAST(? AS INTEGER),CAST(? AS INTEGER) FROM ifmodulo_pessoa p WHERE p.codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Insert_cartao = new String[]{Insert_cartao_SQLITE, Insert_cartao_PGSQL};

    /**
     * Updates the card whose numero is bound last. The hrinicio and hrfim rules on the PostgreSQL
     * side are the same as in Insert_cartao.
     */
    protected static final String Update_cartao_SQLITE = "UPDATE cartao SET dtupdated = CURRENT_TIMESTAMP, tipo = ?, tecnologia = ?, hrinicio = ?, hrfim = ?, liberador = ?, ativo = ? WHERE numero = ?;";
    protected static final String Update_cartao_PGSQL  = "UPDATE ifmodulo_cartao SET dtupdated = CURRENT_TIMESTAMP, tipo = ?, tecnologia = ?, hrinicio = TO_TIMESTAMP(NULLIF(?,''),'YYYY-MM-DD HH24:MI:SS'), hrfim = TO_TIMESTAMP(NULLIF(?,''),'YYYY-MM-DD HH24:MI:SS'), liberador = CAST(? AS INTEGER), ativo = CAST(? AS INTEGER) WHERE numero = CAST(? AS INTEGER);";
    public static final String[] Update_cartao = new String[]{Update_cartao_SQLITE, Update_cartao_PGSQL};

    /**
     * Deletes every biometria row of the person with the bound codigo_ifponto, through a subquery
     * on pessoa.
     */
    protected static final String Delete_bio_SQLITE = "DELETE FROM biometria WHERE pessoa_id IN (SELECT id FROM pessoa WHERE codigo_ifponto = ?);";
    protected static final String Delete_bio_PGSQL  = "DELETE FROM ifmodulo_biometria WHERE pessoa_id IN (SELECT id FROM ifmodulo_pessoa WHERE codigo_ifponto = CAST(? AS INTEGER));";
    public static final String[] Delete_bio = new String[]{Delete_bio_SQLITE, Delete_bio_PGSQL};

    protected static final String Delete_bio_desktop_SQLITE = "DELETE FROM biometria WHERE pessoa_id IN (SELECT id FROM pessoa WHERE pessoa_id = ?);";
    protected static final String Delete_bio_desktop_PGSQL  = "DELETE FROM ifmodulo_biometria WHERE pessoa_id IN (SELECT id FROM ifmodulo_pessoa WHERE pessoa_id = CAST(? AS INTEGER));";
    public static final String[] Delete_bio_desktop = new String[]{Delete_bio_desktop_SQLITE, Delete_bio_desktop_PGSQL};

    /**
     * Selects the device by numero, not by codigo_ifponto, and deletes all of its events whatever
     * their sincronizado value.
     */
    protected static final String Delete_events_SQLITE = "DELETE FROM evento WHERE equipamento_id IN (SELECT id FROM equipamento WHERE numero = ?);";
    protected static final String Delete_events_PGSQL  = "DELETE FROM ifmodulo_evento WHERE equipamento_id IN (SELECT id FROM ifmodulo_equipamento WHERE numero = CAST(? AS INTEGER));";
    public static final String[] Delete_events = new String[]{Delete_events_SQLITE, Delete_events_PGSQL};

    /**
     * The SQLite tables for levels and intervals, created in changeTable, declare no foreign keys.
     * So these five whole-table deletes can run there in any order.
     */
    protected static final String Delete_Pessoa_Nivel_SQLITE = "DELETE FROM pessoa_nivel;";
    protected static final String Delete_Pessoa_Nivel_PGSQL  = "DELETE FROM ifmodulo_pessoa_nivel;";
    public static final String[] Delete_Pessoa_Nivel = new String[]{Delete_Pessoa_Nivel_SQLITE, Delete_Pessoa_Nivel_PGSQL};

    /**
     * Empties the level table, which is named ifmodulo_nivel2 on PostgreSQL. Insert_Nivel,
     * Insert_Pessoa_Nivel and Insert_Equipamento_Nivel use the same name there.
     */
    protected static final String Delete_Nivel_SQLITE = "DELETE FROM nivel;";
    protected static final String Delete_Nivel_PGSQL  = "DELETE FROM ifmodulo_nivel2;";
    public static final String[] Delete_Nivel = new String[]{Delete_Nivel_SQLITE, Delete_Nivel_PGSQL};

    protected static final String Delete_Equipamento_Nivel_SQLITE = "DELETE FROM equipamento_nivel;";
    protected static final String Delete_Equipamento_Nivel_PGSQL  = "DELETE FROM ifmodulo_equipamento_nivel;";
    public static final String[] Delete_Equipamento_Nivel = new String[]{Delete_Equipamento_Nivel_SQLITE, Delete_Equipamento_Nivel_PGSQL};

    protected static final String Delete_Intervalo_Equipamento_Nivel_SQLITE = "DELETE FROM intervalo_equipamento_nivel;";
    protected static final String Delete_Intervalo_Equipamento_Nivel_PGSQL  = "DELETE FROM ifmodulo_intervalo_equipamento_nivel;";
    public static final String[] Delete_Intervalo_Equipamento_Nivel = new String[]{Delete_Intervalo_Equipamento_Nivel_SQLITE, Delete_Intervalo_Equipamento_Nivel_PGSQL};

    protected static final String Delete_Intervalo_SQLITE = "DELETE FROM intervalo;";
    protected static final String Delete_Intervalo_PGSQL  = "DELETE FROM ifmodulo_intervalo;";
    public static final String[] Delete_Intervalo = new String[]{Delete_Intervalo_SQLITE, Delete_Intervalo_PGSQL};

    /**
     * The person and the level are found by their codes. Both rows must already exist, or nothing
     * is inserted. UNIQUE(nivel_id, pessoa_id) makes a second insert of the same pair fail, and
     * dtinicio and dtfim stay NULL.
     */
    protected static final String Insert_Pessoa_Nivel_SQLITE = "INSERT INTO pessoa_nivel(pessoa_id, nivel_id) SELECT p.id, n.id FROM pessoa p, nivel n WHERE p.codigo_ifponto = ? AND n.codigo_ifponto = ?;";
    protected static final String Insert_Pessoa_Nivel_PGSQL  = "INSERT INTO ifmodulo_pessoa_nivel(pessoa_id, nivel_id) SELECT p.id, n.id FROM ifmodulo_pessoa p, ifmodulo_nivel2 n WHERE p.codigo_ifponto = CAST(? AS INTEGER) AND n.codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Insert_Pessoa_Nivel = new String[]{Insert_Pessoa_Nivel_SQLITE, Insert_Pessoa_Nivel_PGSQL};

    /**
     * nome is UNIQUE in the SQLite schema, so two levels with the same name cannot be loaded.
     * codigo_ifponto is the key that the link inserts below look the level up by.
     */
    protected static final String Insert_Nivel_SQLITE = "INSERT INTO nivel(nome, codigo_ifponto) VALUES (?,?);";
    protected static final String Insert_Nivel_PGSQL  = "INSERT INTO ifmodulo_nivel2(nome, codigo_ifponto) VALUES (?, CAST(? AS INTEGER));";
    public static final String[] Insert_Nivel = new String[]{Insert_Nivel_SQLITE, Insert_Nivel_PGSQL};

    /**
     * Placeholder order is the link's own codigo_ifponto, then the level code, then the device
     * code. The level and the device must already exist, and UNIQUE(nivel_id, equipamento_id)
     * rejects a repeated pair.
     */
    protected static final String Insert_Equipamento_Nivel_SQLITE = "INSERT INTO equipamento_nivel(nivel_id, equipamento_id, codigo_ifponto) SELECT n.id, eq.id, ? FROM nivel n, equipamento eq WHERE n.codigo_ifponto = ? AND eq.codigo_ifponto = ?;";
    protected static final String Insert_Equipamento_Nivel_PGSQL  = "INSERT INTO ifmodulo_equipamento_nivel(nivel_id, equipamento_id, codigo_ifponto) SELECT n.id, eq.id, CAST(? AS INTEGER) FROM ifmodulo_nivel2 n, ifmodulo_equipamento eq WHERE n.codigo_ifponto = CAST(? AS INTEGER) AND eq.codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Insert_Equipamento_Nivel = new String[]{Insert_Equipamento_Nivel_SQLITE, Insert_Equipamento_Nivel_PGSQL};

    /**
     * Matches equipamento_nivel by its own codigo_ifponto, so Insert_Equipamento_Nivel and
     * Insert_Intervalo must run first. sentido is not set and takes its default 'A'.
     */
    protected static final String Insert_Intervalo_Equipamento_Nivel_SQLITE = "INSERT INTO intervalo_equipamento_nivel(equipamento_nivel_id, intervalo_id) SELECT eq.id, i.id FROM equipamento_nivel eq, intervalo i WHERE eq.codigo_ifponto = ? AND i.codigo_ifponto = ?;";
    protected static final String Insert_Intervalo_Equipamento_Nivel_PGSQL  = "INSERT INTO ifmodulo_intervalo_equipamento_nivel(equipamento_nivel_id, intervalo_id) SELECT eq.id, i.id FROM ifmodulo_equipamento_nivel eq, ifmodulo_intervalo i WHERE eq.codigo_ifponto = CAST(? AS INTEGER) AND i.codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Insert_Intervalo_Equipamento_Nivel = new String[]{Insert_Intervalo_Equipamento_Nivel_SQLITE, Insert_Intervalo_Equipamento_Nivel_PGSQL};

    /**
     * dia uses the codes listed in the intervalo table definition: 1 for every day, 2 to 128 for
     * Sunday through Saturday, and 256 for holidays. They are distinct powers of two, so a sum
     * such as 4 + 16 = 20 names its days uniquely. UNIQUE(inicio, fim, dia) rejects a second
     * interval with the same span and days.
     */
    protected static final String Insert_Intervalo_SQLITE = "INSERT INTO intervalo(nome, inicio, fim, dia, codigo_ifponto) VALUES (?,?,?,?,?);";
    /**
     * ?::time lets PostgreSQL parse inicio and fim into time values. On SQLite the text is stored
     * as given, and it must be a time that strftime can read, or Select_intervalo returns NULL for
     * it.
     */
    protected static final String Insert_Intervalo_PGSQL  = "INSERT INTO ifmodulo_intervalo(nome, inicio, fim, dia, codigo_ifponto) VALUES (?,?::time,?::time,CAST(? AS INTEGER),CAST(? AS INTEGER));";
    public static final String[] Insert_Intervalo = new String[]{Insert_Intervalo_SQLITE, Insert_Intervalo_PGSQL};

    /**
     * sincronizado is bound explicitly, first. The person is found by the codigo_ifponto bound
     * last, and nothing is inserted if no person matches.
     */
    protected static final String Insert_bio_SQLITE = "INSERT INTO biometria(pessoa_id,sincronizado,template,vendor,encode) SELECT p.id,?,?,?,? FROM pessoa p WHERE p.codigo_ifponto = ?;";
    protected static final String Insert_bio_PGSQL  = "INSERT INTO ifmodulo_biometria(pessoa_id,sincronizado,template,vendor,encode) SELECT p.id,CAST(? AS INTEGER),?,?,? FROM ifmodulo_pessoa p WHERE p.codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Insert_bio = new String[]{Insert_bio_SQLITE, Insert_bio_PGSQL};

    /**
     * Takes the internal pessoa id directly instead of a code, such as the id column returned by
     * Select_pessoa_nome or Select_pessoa_pis.
     */
    protected static final String Insert_bio_desktop_SQLITE = "INSERT INTO biometria(pessoa_id,sincronizado,template,vendor,encode) Values (?,?,?,?,?);";
    protected static final String Insert_bio_desktop_PGSQL  = "INSERT INTO ifmodulo_biometria(pessoa_id,sincronizado,template,vendor,encode) Values (CAST(? AS INTEGER),CAST(? AS INTEGER),?,?,?);";
    public static final String[] Insert_bio_desktop = new String[]{Insert_bio_desktop_SQLITE, Insert_bio_desktop_PGSQL};

    /**
     * Readers get the result by its aliases codigo, nro, user and pass, not by the raw column
     * names. It returns inactive devices as well and includes ativo and config, but not siin_nsr.
     */
    protected static final String Select_devices_SQLITE = "SELECT codigo_ifponto as codigo, numero as nro, nsr, modelo, nome, ip, porta, login as user, senha as pass, status, timediff, ativo, config FROM equipamento;";
    protected static final String Select_devices_PGSQL  = "SELECT codigo_ifponto as codigo, numero as nro, nsr, modelo, nome, ip, porta, login as user, senha as pass, status, timediff, ativo, config FROM ifmodulo_equipamento;";
    public static final String[] Select_devices = new String[]{Select_devices_SQLITE, Select_devices_PGSQL};

    /**
     * Returns one device looked up by numero, with siin_nsr in place of ativo and config.
     */
    protected static final String Select_device_nro_SQLITE = "SELECT codigo_ifponto as codigo, numero as nro, nsr, siin_nsr, modelo, nome, ip, porta, login as user, senha as pass, status, timediff FROM equipamento e WHERE e.numero = ?;";
    protected static final String Select_device_nro_PGSQL  = "SELECT codigo_ifponto as codigo, numero as nro, nsr, siin_nsr, modelo, nome, ip, porta, login as user, senha as pass, status, timediff FROM ifmodulo_equipamento e WHERE e.numero = CAST(? AS INTEGER);";
    public static final String[] Select_device_nro = new String[]{Select_device_nro_SQLITE, Select_device_nro_PGSQL};

    /**
     * Returns the same columns as Select_device_nro, but matched by codigo_ifponto.
     */
    protected static final String Select_device_cod_SQLITE = "SELECT codigo_ifponto as codigo, numero as nro, nsr, siin_nsr, modelo, nome, ip, porta, login as user, senha as pass, status, timediff FROM equipamento e WHERE e.codigo_ifponto = ?;";
    protected static final String Select_device_cod_PGSQL  = "SELECT codigo_ifponto as codigo, numero as nro, nsr, siin_nsr, modelo, nome, ip, porta, login as user, senha as pass, status, timediff FROM ifmodulo_equipamento e WHERE e.codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Select_device_cod = new String[]{Select_device_cod_SQLITE, Select_device_cod_PGSQL};

    /**
     * Lists the people linked to the device with the bound numero, whatever the situacao of their
     * link.
     */
    protected static final String Select_pessoas_SQLITE = "SELECT p.id_ifponto, p.pis, p.cpf, p.nome, p.verificar_biometria, p.dtupdated FROM pessoa p INNER JOIN pessoa_equipamento pe ON p.id = pe.pessoa_id INNER JOIN equipamento e ON e.id = pe.equipamento_id WHERE e.numero = ?;";
    protected static final String Select_pessoas_PGSQL  = "SELECT p.id_ifponto, p.pis, p.cpf, p.nome, p.verificar_biometria, p.dtupdated FROM ifmodulo_pessoa p INNER JOIN ifmodulo_pessoa_equipamento pe ON p.id = pe.pessoa_id INNER JOIN ifmodulo_equipamento e ON e.id = pe.equipamento_id WHERE e.numero = CAST(? AS INTEGER);";
    public static final String[] Select_pessoas = new String[]{Select_pessoas_SQLITE, Select_pessoas_PGSQL};

    /**
     * Matches the bound text anywhere in nome; for example, 'Ana' matches 'Mariana'. % or _ inside
     * the bound text also act as wildcards. LIKE ignores ASCII case in SQLite but is
     * case-sensitive in PostgreSQL.
     */
    protected static final String Select_pessoa_nome_SQLITE = "SELECT id_ifponto, pis, cpf, nome, verificar_biometria, dtupdated, id FROM pessoa WHERE nome LIKE '%'||?||'%';";
    protected static final String Select_pessoa_nome_PGSQL  = "SELECT id_ifponto, pis, cpf, nome, verificar_biometria, dtupdated, id FROM ifmodulo_pessoa WHERE nome LIKE '%'||?||'%';";
    public static final String[] Select_pessoa_nome = new String[]{Select_pessoa_nome_SQLITE, Select_pessoa_nome_PGSQL};

    /**
     * Does the same substring match on pis, so a partial number such as the last digits finds
     * every pis that contains them.
     */
    protected static final String Select_pessoa_pis_SQLITE = "SELECT p.id_ifponto, p.pis, p.cpf, p.nome, p.verificar_biometria, p.dtupdated, p.id FROM pessoa p WHERE p.pis LIKE '%'||?||'%';";
    protected static final String Select_pessoa_pis_PGSQL  = "SELECT p.id_ifponto, p.pis, p.cpf, p.nome, p.verificar_biometria, p.dtupdated, p.id FROM ifmodulo_pessoa p WHERE p.pis LIKE '%'||?||'%';";
    public static final String[] Select_pessoa_pis = new String[]{Select_pessoa_pis_SQLITE, Select_pessoa_pis_PGSQL};

    /**
     * Fetches up to the bound limit of queued links (situacao 1) for the device with the bound
     * codigo_ifponto. cod is the link's own code, which Update_pendentes and
     * Select_descricao_pendente take. codigo is the person's code.
     */
    protected static final String Select_pendentes_SQLITE = "SELECT pe.pessoa_id, pe.equipamento_id, pe.codigo_ifponto as cod, p.codigo_ifponto as codigo, p.nome, p.pis, p.cpf, p.verificar_biometria, pe.operacao as tipo FROM pessoa p INNER JOIN pessoa_equipamento pe ON p.id = pe.pessoa_id INNER JOIN equipamento e ON e.id = pe.equipamento_id WHERE e.codigo_ifponto = ? AND pe.situacao = 1 limit ?;";
    protected static final String Select_pendentes_PGSQL  = "SELECT pe.pessoa_id, pe.equipamento_id, pe.codigo_ifponto as cod, p.codigo_ifponto as codigo, p.nome, p.pis, p.cpf, p.verificar_biometria, pe.operacao as tipo FROM ifmodulo_pessoa p INNER JOIN ifmodulo_pessoa_equipamento pe ON p.id = pe.pessoa_id INNER JOIN ifmodulo_equipamento e ON e.id = pe.equipamento_id WHERE e.codigo_ifponto = CAST(? AS INTEGER) AND pe.situacao = 1 limit CAST(? AS INTEGER);";
    public static final String[] Select_pendentes = new String[]{Select_pendentes_SQLITE, Select_pendentes_PGSQL};

    /**
     * Returns every link of the device currently at situacao 2, with no limit, in the same column
     * layout as Select_pendentes.
     */
    protected static final String Select_pendentes_processando_SQLITE = "SELECT pe.pessoa_id, pe.equipamento_id, pe.codigo_ifponto as cod, p.codigo_ifponto as codigo, p.nome, p.pis, p.cpf, p.verificar_biometria, pe.operacao as tipo FROM pessoa p INNER JOIN pessoa_equipamento pe ON p.id = pe.pessoa_id INNER JOIN equipamento e ON e.id = pe.equipamento_id WHERE e.codigo_ifponto = ? AND pe.situacao = 2;";
    protected static final String Select_pendentes_processando_PGSQL  = "SELECT pe.pessoa_id, pe.equipamento_id, pe.codigo_ifponto as cod, p.codigo_ifponto as codigo, p.nome, p.pis, p.cpf, p.verificar_biometria, pe.operacao as tipo FROM ifmodulo_pessoa p INNER JOIN ifmodulo_pessoa_equipamento pe ON p.id = pe.pessoa_id INNER JOIN ifmodulo_equipamento e ON e.id = pe.equipamento_id WHERE e.codigo_ifponto = CAST(? AS INTEGER) AND pe.situacao = 2;";
    public static final String[] Select_pendentes_processando = new String[]{Select_pendentes_processando_SQLITE, Select_pendentes_processando_PGSQL};

    /**
     * Reads a link's descricao by the link's own codigo_ifponto, the value returned as cod.
     */
    protected static final String Select_descricao_pendente_SQLITE = "SELECT descricao FROM pessoa_equipamento WHERE codigo_ifponto = ?;";
    protected static final String Select_descricao_pendente_PGSQL  = "SELECT descricao FROM ifmodulo_pessoa_equipamento WHERE codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Select_descricao_pendente = new String[]{Select_descricao_pendente_SQLITE, Select_descricao_pendente_PGSQL};

    /**
     * Placeholders are situacao, sincronizado, descricao, then the link code. For example, binding
     * 3, 0, a message and the cod value makes the link appear in Select_no_sync_results until
     * Update_sync_result sets sincronizado to 1.
     */
    protected static final String Update_pendentes_SQLITE = "UPDATE pessoa_equipamento SET dtupdated = CURRENT_TIMESTAMP, situacao = ?, sincronizado = ?, descricao = ? WHERE codigo_ifponto = ?;";
    protected static final String Update_pendentes_PGSQL  = "UPDATE ifmodulo_pessoa_equipamento SET dtupdated = CURRENT_TIMESTAMP, situacao = CAST(? AS INTEGER), sincronizado = CAST(? AS INTEGER), descricao = ? WHERE codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Update_pendentes = new String[]{Update_pendentes_SQLITE, Update_pendentes_PGSQL};

    /**
     * Rows already at 3 are left out. A situacao outside 1 to 4 gets a NULL label. SQLite turns
     * dtupdated into local time before formatting it as DD/MM/YYYY HH:MM:SS.
     */
    protected static final String Select_status_pessoa_SQLITE = "SELECT p.nome, p.id_ifponto AS pis, CASE WHEN pe.situacao = 1 THEN 'espera' WHEN pe.situacao = 2 THEN 'processando' WHEN pe.situacao = 3 THEN 'ok' WHEN pe.situacao = 4 THEN 'erro' END AS situacao, strftime('%d/%m/%Y %H:%M:%S', datetime(pe.dtupdated, 'localtime')) AS dtcadastro FROM pessoa p INNER JOIN pessoa_equipamento pe ON p.id = pe.pessoa_id INNER JOIN equipamento e ON e.id = pe.equipamento_id WHERE e.numero = ? AND situacao <> 3 ORDER BY p.nome;";
    protected static final String Select_status_pessoa_PGSQL  = "SELECT p.nome, p.id_ifponto AS pis, CASE WHEN pe.situacao = 1 THEN 'espera' WHEN pe.situacao = 2 THEN 'processando' WHEN pe.situacao = 3 THEN 'ok' WHEN pe.situacao = 4 THEN 'erro' END AS situacao, TO_CHAR(pe.dtupdated, 'DD/MM/YYYY HH24:mi:ss') AS dtcadastro FROM ifmodulo_pessoa p INNER JOIN ifmodulo_pessoa_equipamento pe ON p.id = pe.pessoa_id INNER JOIN ifmodulo_equipamento e ON e.id = pe.equipamento_id WHERE e.numero = CAST(? AS INTEGER) AND situacao <> 3 ORDER BY p.nome;";
    public static final String[] Select_status_pessoa = new String[]{Select_status_pessoa_SQLITE, Select_status_pessoa_PGSQL};

    /**
     * Returns one row per situacao value present on the device. A state with no links produces no
     * row, not a count of 0.
     */
    protected static final String Select_status_equipamento_tot_SQLITE = "SELECT pe.situacao, COUNT(pe.id) AS total FROM pessoa_equipamento pe INNER JOIN equipamento e ON e.id = pe.equipamento_id WHERE e.numero = ? GROUP BY 1;";
    protected static final String Select_status_equipamento_tot_PGSQL  = "SELECT pe.situacao, COUNT(pe.id) AS total FROM ifmodulo_pessoa_equipamento pe INNER JOIN ifmodulo_equipamento e ON e.id = pe.equipamento_id WHERE e.numero = CAST(? AS INTEGER) GROUP BY 1;";
    public static final String[] Select_status_equipamento_tot = new String[]{Select_status_equipamento_tot_SQLITE, Select_status_equipamento_tot_PGSQL};

    /**
     * The inner join lists only devices that have at least one pessoa_equipamento row. PostgreSQL
     * requires the non-aggregated nome and modelo in GROUP BY, while SQLite accepts them grouped
     * by numero alone.
     */
    protected static final String Select_equipamentos_SQLITE = "SELECT e.numero, e.nome, e.modelo, COUNT(pe.id) AS total_pessoas FROM pessoa_equipamento pe INNER JOIN equipamento e ON e.id = pe.equipamento_id GROUP BY 1;";
    protected static final String Select_equipamentos_PGSQL  = "SELECT e.numero, e.nome, e.modelo, COUNT(pe.id) AS total_pessoas FROM ifmodulo_pessoa_equipamento pe INNER JOIN ifmodulo_equipamento e ON e.id = pe.equipamento_id GROUP BY 1, 2, 3;";
    public static final String[] Select_equipamentos = new String[]{Select_equipamentos_SQLITE, Select_equipamentos_PGSQL};

    /**
     * Counts a device's events per sincronizado value and labels 0 as 'processando' and 1 as
     * 'sincronizado'.
     */
    protected static final String Select_status_evento_sinc_SQLITE = "SELECT ev.sincronizado AS sincronizado, CASE WHEN sincronizado = 0 THEN 'processando' WHEN sincronizado = 1 THEN 'sincronizado' END AS sincronizado, COUNT(ev.id) AS total FROM evento ev INNER JOIN equipamento e ON e.id = ev.equipamento_id WHERE e.numero = ? GROUP BY 1;";
    protected static final String Select_status_evento_sinc_PGSQL  = "SELECT ev.sincronizado AS sincronizado, CASE WHEN sincronizado = 0 THEN 'processando' WHEN sincronizado = 1 THEN 'sincronizado' END AS sincronizado, COUNT(ev.id) AS total FROM ifmodulo_evento ev INNER JOIN ifmodulo_equipamento e ON e.id = ev.equipamento_id WHERE e.numero = CAST(? AS INTEGER) GROUP BY 1;";
    public static final String[] Select_status_evento_sinc = new String[]{Select_status_evento_sinc_SQLITE, Select_status_evento_sinc_PGSQL};

    /**
     * Lists every device, including those with no links, unlike Select_equipamentos.
     */
    protected static final String Select_equipamentos_StatusDB_SQLITE = "SELECT e.numero, e.nome, e.modelo FROM equipamento e;";
    protected static final String Select_equipamentos_StatusDB_PGSQL  = "SELECT e.numero, e.nome, e.modelo FROM ifmodulo_equipamento e;";
    public static final String[] Select_equipamentos_StatusDB = new String[]{Select_equipamentos_StatusDB_SQLITE, Select_equipamentos_StatusDB_PGSQL};

    /**
     * Gives, for one device numero, the highest nsr and the latest dtupdated and datahora,
     * formatted as DD/MM/YYYY. A device with no events returns no row.
     */
    protected static final String Select_status_evento_tot_SQLITE = "SELECT eq.id, MAX(e.nsr) AS nsr, strftime('%d/%m/%Y %H:%M:%S', MAX(datetime(e.dtupdated, 'localtime'))) AS dtcadastro, strftime('%d/%m/%Y %H:%M:%S', MAX(e.datahora)) AS datahora FROM evento e INNER JOIN equipamento eq on eq.id = e.equipamento_id WHERE eq.numero = ? GROUP BY 1;";
    protected static final String Select_status_evento_tot_PGSQL  = "SELECT eq.id, MAX(e.nsr) AS nsr, TO_CHAR(MAX(e.dtupdated), 'DD/MM/YYYY HH24:mi:ss') AS dtcadastro, TO_CHAR(MAX(e.datahora), 'DD/MM/YYYY HH24:mi:ss') AS datahora FROM ifmodulo_evento e INNER JOIN ifmodulo_equipamento eq on eq.id = e.equipamento_id WHERE eq.numero = CAST(? AS INTEGER) GROUP BY 1;";
    public static final String[] Select_status_evento_tot = new String[]{Select_status_evento_tot_SQLITE, Select_status_evento_tot_PGSQL};

    /**
     * Returns only active cards (ativo = 1) of one internal pessoa id, newest dtupdated first.
     */
    protected static final String Select_cartoes_SQLITE = "SELECT c.numero as nro, c.tipo, c.hrinicio, c.hrfim, c.liberador, c.json, c.id, c.dtupdated FROM cartao c WHERE c.pessoa_id = ? AND c.ativo = 1 Order by c.dtupdated desc;";
    protected static final String Select_cartoes_PGSQL  = "SELECT c.numero as nro, c.tipo, c.hrinicio, c.hrfim, c.liberador, c.json, c.id, c.dtupdated FROM ifmodulo_cartao c WHERE c.pessoa_id = CAST(? AS INTEGER) AND c.ativo = 1 Order by c.dtupdated desc;";
    public static final String[] Select_cartoes = new String[]{Select_cartoes_SQLITE, Select_cartoes_PGSQL};

    /**
     * Returns every biometric row of one internal pessoa id, with vendor, encode and the json
     * column.
     */
    protected static final String Select_bios_SQLITE = "SELECT b.vendor, b.encode, b.template, b.json FROM biometria b INNER JOIN pessoa p ON p.id = pessoa_id WHERE p.id = ?;";
    protected static final String Select_bios_PGSQL  = "SELECT b.vendor, b.encode, b.template, b.json FROM ifmodulo_biometria b INNER JOIN ifmodulo_pessoa p ON p.id = pessoa_id WHERE p.id = CAST(? AS INTEGER);";
    public static final String[] Select_bios = new String[]{Select_bios_SQLITE, Select_bios_PGSQL};

    /**
     * Returns only the template column, for the same internal pessoa id lookup as Select_bios.
     */
    protected static final String Select_bio_SQLITE = "SELECT b.template FROM biometria b INNER JOIN pessoa p ON p.id = pessoa_id WHERE p.id = ?;";
    protected static final String Select_bio_PGSQL  = "SELECT b.template FROM ifmodulo_biometria b INNER JOIN ifmodulo_pessoa p ON p.id = pessoa_id WHERE p.id = CAST(? AS INTEGER);";
    public static final String[] Select_bio = new String[]{Select_bio_SQLITE, Select_bio_PGSQL};

    /**
     * Counts the whole pessoa table, with no device filter.
     */
    protected static final String Select_qtd_pessoa_SQLITE = "SELECT COUNT(*) AS qtd_pessoa FROM pessoa";
    protected static final String Select_qtd_pessoa_PGSQL  = "SELECT COUNT(*) AS qtd_pessoa FROM ifmodulo_pessoa";
    public static final String[] Select_qtd_pessoa = new String[]{Select_qtd_pessoa_SQLITE, Select_qtd_pessoa_PGSQL};

    /**
     * Counts the whole biometria table, whatever the sincronizado value.
     */
    protected static final String Select_qtd_bio_SQLITE = "SELECT COUNT(*) AS qtd_bio FROM biometria";
    protected static final String Select_qtd_bio_PGSQL  = "SELECT COUNT(*) AS qtd_bio FROM ifmodulo_biometria";
    public static final String[] Select_qtd_bio = new String[]{Select_qtd_bio_SQLITE, Select_qtd_bio_PGSQL};

    /**
     * Twelve placeholders: seven event fields, then four person-match values and the device code.
     * A person matches by pis when their pis differs from the first value of its pair and equals
     * the second; id_ifponto works the same way with the next pair. One event row is inserted for
     * each matching person, and none if nobody matches.
     */
    protected static final String Insert_evento_SQLITE = "INSERT INTO evento (pessoa_id,equipamento_id, nsr, afd, tipo_afd, datahora, descricao, tipo_evento, codigo) SELECT p.id, e.id, ?, ?, ?, ?, ?, ?, ? FROM pessoa p, equipamento e WHERE ((p.pis != ? AND p.pis = ?) OR (p.id_ifponto != ? AND p.id_ifponto = ?)) AND e.codigo_ifponto = ?;";
    protected static final String Insert_evento_PGSQL  = "INSERT INTO ifmodulo_evento (pessoa_id,equipamento_id, nsr, afd, tipo_afd, datahora, descricao, tipo_evento, codigo) SELECT p.id, e.id, CAST(? AS INTEGER), ?, CAST(? AS INTEGER), TO_TIMESTAMP(?,'YYYY-MM-DD HH24:MI:SS'), ?, CAST(? AS INTEGER), CAST(? AS INTEGER) FROM ifmodulo_pessoa p, ifmodulo_equipamento e WHERE ((p.pis != ? AND p.pis = ?) OR (p.id_ifponto != ? AND p.id_ifponto = ?)) AND e.codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Insert_evento = new String[]{Insert_evento_SQLITE, Insert_evento_PGSQL};

    /**
     * Records an event with no pessoa_id. It has the same first seven fields as Insert_evento,
     * followed by the device code.
     */
    protected static final String Insert_evento_anonimo_SQLITE = "INSERT INTO evento (equipamento_id, nsr, afd, tipo_afd, datahora, descricao, tipo_evento, codigo) SELECT e.id, ?, ?, ?, ?, ?, ?, ? FROM equipamento e WHERE e.codigo_ifponto = ?;";
    protected static final String Insert_evento_anonimo_PGSQL  = "INSERT INTO ifmodulo_evento (equipamento_id, nsr, afd, tipo_afd, datahora, descricao, tipo_evento, codigo) SELECT e.id, CAST(? AS INTEGER), ?, CAST(? AS INTEGER), TO_TIMESTAMP(?,'YYYY-MM-DD HH24:MI:SS'), ?, CAST(? AS INTEGER), CAST(? AS INTEGER) FROM ifmodulo_equipamento e WHERE e.codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Insert_evento_anonimo = new String[]{Insert_evento_anonimo_SQLITE, Insert_evento_anonimo_PGSQL};

    /**
     * Only pessoa_id and equipamento_id are filled. The other columns take their defaults, such as
     * sincronizado 0 and, after the 19363 change, tipo_evento -1. The device is matched by numero.
     */
    protected static final String Insert_evento_pis_SQLITE = "INSERT INTO evento (pessoa_id,equipamento_id) SELECT p.id, e.id FROM pessoa p, equipamento e WHERE p.pis = ? AND e.numero = ?;";
    protected static final String Insert_evento_pis_PGSQL  = "INSERT INTO ifmodulo_evento (pessoa_id,equipamento_id) SELECT p.id, e.id FROM ifmodulo_pessoa p, ifmodulo_equipamento e WHERE p.pis = ? AND e.numero = CAST(? AS INTEGER);";
    public static final String[] Insert_evento_pis = new String[]{Insert_evento_pis_SQLITE, Insert_evento_pis_PGSQL};

    /**
     * The person is matched on login and senha together, and the device by numero. Nothing is
     * inserted unless all three match.
     */
    protected static final String Insert_evento_login_SQLITE = "INSERT INTO evento (pessoa_id,equipamento_id) SELECT p.id, e.id FROM pessoa p, equipamento e WHERE p.login = ? AND p.senha = ? AND e.numero = ?;";
    protected static final String Insert_evento_login_PGSQL  = "INSERT INTO ifmodulo_evento (pessoa_id,equipamento_id) SELECT p.id, e.id FROM ifmodulo_pessoa p, ifmodulo_equipamento e WHERE p.login = ? AND p.senha = ? AND e.numero = CAST(? AS INTEGER);";
    public static final String[] Insert_evento_login = new String[]{Insert_evento_login_SQLITE, Insert_evento_login_PGSQL};

    /**
     * Finds one device's event by nsr and returns datahora as 'YYYY-MM-DD HH:MM:SS', together with
     * its sincronizado state.
     */
    protected static final String Select_evento_nsr_SQLITE = "SELECT strftime('%Y-%m-%d %H:%M:%S', datahora) as datahora, e.nsr, e.id as evento_id, tipo_afd as tipo_registro, afd, sincronizado FROM evento e INNER JOIN equipamento eq ON eq.id = e.equipamento_id WHERE eq.numero = ? AND e.nsr = ?;";
    protected static final String Select_evento_nsr_PGSQL  = "SELECT TO_CHAR(datahora, 'YYYY-MM-DD HH24:mi:ss') as datahora, e.nsr, e.id as evento_id, tipo_afd as tipo_registro, afd, sincronizado FROM ifmodulo_evento e INNER JOIN ifmodulo_equipamento eq ON eq.id = e.equipamento_id WHERE eq.numero = CAST(? AS INTEGER) AND e.nsr = CAST(? AS INTEGER);";
    public static final String[] Select_evento_nsr = new String[]{Select_evento_nsr_SQLITE, Select_evento_nsr_PGSQL};

    /**
     * Returns the device's event with the latest datahora, or no row when the device has no
     * events.
     */
    protected static final String Select_ultimo_evento_nro_SQLITE = "SELECT strftime('%Y-%m-%d %H:%M:%S', datahora) as datahora, e.nsr, e.id as evento_id, tipo_afd as tipo_registro, afd, sincronizado FROM evento e INNER JOIN equipamento eq ON eq.id = e.equipamento_id WHERE eq.numero = ? ORDER BY datahora DESC limit 1;";
    protected static final String Select_ultimo_evento_nro_PGSQL  = "SELECT TO_CHAR(datahora, 'YYYY-MM-DD HH24:mi:ss') as datahora, e.nsr, e.id as evento_id, tipo_afd as tipo_registro, afd, sincronizado FROM ifmodulo_evento e INNER JOIN ifmodulo_equipamento eq ON eq.id = e.equipamento_id WHERE eq.numero = CAST(? AS INTEGER) ORDER BY datahora DESC limit 1;";
    public static final String[] Select_ultimo_evento_nro = new String[]{Select_ultimo_evento_nro_SQLITE, Select_ultimo_evento_nro_PGSQL};

    /**
     * last_insert_rowid() belongs to the SQLite connection, so this must run on the same
     * connection straight after the event insert. Any insert in between changes which row it
     * finds.
     */
    protected static final String Select_ultimo_evento_SQLITE = "SELECT strftime('%Y-%m-%d %H:%M:%S', datahora) as datahora, e.id as nsr, printf('%09d%d%s%012d', e.id, tipo_afd, strftime('%d%m%Y%H%M',datahora), p.pis, p.cpf) as afd, p.nome, p.pis, p.cpf FROM evento e INNER JOIN pessoa p ON p.id = e.pessoa_id WHERE e.id = last_insert_rowid();";
    protected static final String Select_ultimo_evento_PGSQL  = "SELECT TO_CHAR(datahora, 'YYYY-MM-DD HH24:mi:ss') as datahora, e.id as nsr, LPAD(CAST(e.id AS TEXT), 9, '0') || tipo_afd || TO_CHAR(datahora, 'DDMMYYYYHH24MI') || LPAD(p.pis, 12, '0') as afd, p.nome, p.pis, p.cpf FROM ifmodulo_evento e INNER JOIN ifmodulo_pessoa p ON p.id = e.pessoa_id WHERE e.id = (SELECT last_value FROM evento_id_seq);";
    public static final String[] Select_ultimo_evento = new String[]{Select_ultimo_evento_SQLITE, Select_ultimo_evento_PGSQL};

    protected static final String Select_ultimos_eventos_SQLITE = "SELECT strftime('%Y-%m-%d %H:%M:%S', datahora) as datahora, e.nsr, printf('%09d%d%s%012d', e.id, tipo_afd, strftime('%d%m%Y%H%M',datahora), p.pis, p.cpf) as afd, p.nome, p.pis, p.cpf FROM evento e INNER JOIN pessoa p ON p.id = e.pessoa_id INNER JOIN equipamento eq ON eq.id = e.equipamento_id WHERE eq.numero = ? limit ?;";
    /**
     * Builds afd by joining the event id padded to nine digits, tipo_afd, datahora as
     * DDMMYYYYHH24MI, and pis left-padded with zeros to twelve characters. For example, id 42
     * starts the string with 000000042.
     */
    protected static final String Select_ultimos_eventos_PGSQL  = "SELECT TO_CHAR(datahora, 'YYYY-MM-DD HH24:mi:ss') as datahora, e.nsr, LPAD(CAST(e.id AS TEXT), 9, '0') || tipo_afd || TO_CHAR(datahora, 'DDMMYYYYHH24MI') || LPAD(p.pis, 12, '0') as afd, p.nome, p.pis, p.cpf FROM ifmodulo_evento e INNER JOIN ifmodulo_pessoa p ON p.id = e.pessoa_id INNER JOIN ifmodulo_equipamento eq ON eq.id = e.equipamento_id WHERE eq.numero = CAST(? AS INTEGER) limit CAST(? AS INTEGER);";
    public static final String[] Select_ultimos_eventos = new String[]{Select_ultimos_eventos_SQLITE, Select_ultimos_eventos_PGSQL};

    /**
     * Uses the same filter and oldest-first order as Select_no_sync_events, but returns only
     * descricao and the event id.
     */
    protected static final String Select_descricao_no_sync_events_SQLITE = "SELECT e.descricao, e.id as evento_id FROM evento e INNER JOIN equipamento eq ON eq.id = e.equipamento_id WHERE eq.numero = ? AND e.sincronizado = 0 ORDER BY datahora limit ?";
    protected static final String Select_descricao_no_sync_events_PGSQL  = "SELECT e.descricao, e.id as evento_id FROM ifmodulo_evento e INNER JOIN ifmodulo_equipamento eq ON eq.id = e.equipamento_id WHERE eq.numero = CAST(? AS INTEGER) AND e.sincronizado = 0 ORDER BY datahora limit CAST(? AS INTEGER)";
    public static final String[] Select_descricao_no_sync_events = new String[]{Select_descricao_no_sync_events_SQLITE, Select_descricao_no_sync_events_PGSQL};

    /**
     * Returns up to the bound limit of a device's unsynced events, oldest datahora first. The
     * evento_id of each row is what Update_sync_evento or Update_rollback_evento takes.
     */
    protected static final String Select_no_sync_events_SQLITE = "SELECT strftime('%Y-%m-%d %H:%M:%S', datahora) as datahora, e.nsr, e.id as evento_id, tipo_afd as tipo_registro, codigo, e.tipo_evento FROM evento e INNER JOIN equipamento eq ON eq.id = e.equipamento_id WHERE eq.numero = ? AND e.sincronizado = 0 ORDER BY datahora limit ?;";
    protected static final String Select_no_sync_events_PGSQL  = "SELECT TO_CHAR(datahora, 'YYYY-MM-DD HH24:mi:ss') as datahora, e.nsr, e.id as evento_id, tipo_afd as tipo_registro, codigo, e.tipo_evento FROM ifmodulo_evento e INNER JOIN ifmodulo_equipamento eq ON eq.id = e.equipamento_id WHERE eq.numero = CAST(? AS INTEGER) AND e.sincronizado = 0 ORDER BY datahora limit CAST(? AS INTEGER);";
    public static final String[] Select_no_sync_events = new String[]{Select_no_sync_events_SQLITE, Select_no_sync_events_PGSQL};

    /**
     * Has the same filter, order and limit as Select_no_sync_events, but returns afd in place of
     * tipo_evento.
     */
    protected static final String Select_no_sync_events_afd_SQLITE = "SELECT strftime('%Y-%m-%d %H:%M:%S', datahora) as datahora, e.nsr, e.id as evento_id, tipo_afd as tipo_registro, afd, codigo FROM evento e INNER JOIN equipamento eq ON eq.id = e.equipamento_id WHERE eq.numero = ? AND e.sincronizado = 0 ORDER BY datahora limit ?;";
    protected static final String Select_no_sync_events_afd_PGSQL  = "SELECT TO_CHAR(datahora, 'YYYY-MM-DD HH24:mi:ss') as datahora, e.nsr, e.id as evento_id, tipo_afd as tipo_registro, afd, codigo FROM ifmodulo_evento e INNER JOIN ifmodulo_equipamento eq ON eq.id = e.equipamento_id WHERE eq.numero = CAST(? AS INTEGER) AND e.sincronizado = 0 ORDER BY datahora limit CAST(? AS INTEGER);";
    public static final String[] Select_no_sync_events_afd = new String[]{Select_no_sync_events_afd_SQLITE, Select_no_sync_events_afd_PGSQL};

    /**
     * Picks only finished links (situacao 3 or 4) not yet synced, so cod_error is never NULL: 3
     * maps to '0' and 4 maps to '1'.
     */
    protected static final String Select_no_sync_results_SQLITE = "SELECT pe.dtupdated as datahora, pe.codigo_ifponto as cod, p.nome, p.codigo_ifponto as codigo, pe.descricao as status, CASE situacao WHEN '3' THEN '0' WHEN '4' THEN '1' END as cod_error FROM pessoa p INNER JOIN pessoa_equipamento pe ON p.id = pe.pessoa_id INNER JOIN equipamento e ON e.id = pe.equipamento_id WHERE e.numero = ? AND pe.sincronizado = 0 AND (pe.situacao = '3' OR pe.situacao = '4') limit ?";
    protected static final String Select_no_sync_results_PGSQL  = "SELECT pe.dtupdated as datahora, pe.codigo_ifponto as cod, p.nome, p.codigo_ifponto as codigo, pe.descricao as status, CASE situacao WHEN '3' THEN '0' WHEN '4' THEN '1' END as cod_error FROM ifmodulo_pessoa p INNER JOIN ifmodulo_pessoa_equipamento pe ON p.id = pe.pessoa_id INNER JOIN ifmodulo_equipamento e ON e.id = pe.equipamento_id WHERE e.numero = CAST(? AS INTEGER) AND pe.sincronizado = 0 AND (pe.situacao = '3' OR pe.situacao = '4') limit CAST(? AS INTEGER)";
    public static final String[] Select_no_sync_results = new String[]{Select_no_sync_results_SQLITE, Select_no_sync_results_PGSQL};

    /**
     * Fetches unsynced biometrics across all people and devices, capped by the bound limit. bio_id
     * is the key for Update_sync_bio.
     */
    protected static final String Select_no_sync_bios_SQLITE = "SELECT p.codigo_ifponto as codigo, p.pis, p.cpf, b.template, b.vendor, b.encode, b.id as bio_id FROM pessoa p INNER JOIN biometria b ON p.id = b.pessoa_id WHERE b.sincronizado = 0 limit ?;";
    protected static final String Select_no_sync_bios_PGSQL  = "SELECT p.codigo_ifponto as codigo, p.pis, p.cpf, b.template, b.vendor, b.encode, b.id as bio_id FROM ifmodulo_pessoa p INNER JOIN ifmodulo_biometria b ON p.id = b.pessoa_id WHERE b.sincronizado = 0 limit CAST(? AS INTEGER);";
    public static final String[] Select_no_sync_bios = new String[]{Select_no_sync_bios_SQLITE, Select_no_sync_bios_PGSQL};

    /**
     * Marks one event synced by its internal id, so it leaves the no_sync queries.
     */
    protected static final String Update_sync_evento_SQLITE = "UPDATE evento SET sincronizado = 1 WHERE id = ?;";
    protected static final String Update_sync_evento_PGSQL  = "UPDATE ifmodulo_evento SET sincronizado = 1 WHERE id = CAST(? AS INTEGER);";
    public static final String[] Update_sync_evento = new String[]{Update_sync_evento_SQLITE, Update_sync_evento_PGSQL};

    /**
     * Returns one event to sincronizado 0, so the next Select_no_sync_events batch can pick it up
     * again.
     */
    protected static final String Update_rollback_evento_SQLITE = "UPDATE evento SET sincronizado = 0 WHERE id = ?;";
    protected static final String Update_rollback_evento_PGSQL  = "UPDATE ifmodulo_evento SET sincronizado = 0 WHERE id = CAST(? AS INTEGER);";
    public static final String[] Update_rollback_evento = new String[]{Update_rollback_evento_SQLITE, Update_rollback_evento_PGSQL};

    /**
     * Marks unsynced every event of the device with the bound numero whose nsr is at or above the
     * bound value. For example, binding 500 resets events 500, 501 and later, and leaves 499 as it
     * is.
     */
    protected static final String Update_rollback_eventos_from_nsr_SQLITE = "UPDATE evento SET sincronizado = 0 WHERE equipamento_id IN (SELECT id FROM equipamento WHERE numero = ?) AND nsr >= ?;";
    protected static final String Update_rollback_eventos_from_nsr_PGSQL  = "UPDATE ifmodulo_evento SET sincronizado = 0 WHERE equipamento_id IN (SELECT id FROM ifmodulo_equipamento WHERE numero = CAST(? AS INTEGER)) AND nsr >= CAST(? AS INTEGER);";
    public static final String[] Update_rollback_eventos_from_nsr = new String[]{Update_rollback_eventos_from_nsr_SQLITE, Update_rollback_eventos_from_nsr_PGSQL};

    /**
     * Marks a result synced by the link's own codigo_ifponto, which removes it from
     * Select_no_sync_results.
     */
    protected static final String Update_sync_result_SQLITE = "UPDATE pessoa_equipamento SET sincronizado = 1 WHERE codigo_ifponto = ?;";
    protected static final String Update_sync_result_PGSQL  = "UPDATE ifmodulo_pessoa_equipamento SET sincronizado = 1 WHERE codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Update_sync_result = new String[]{Update_sync_result_SQLITE, Update_sync_result_PGSQL};

    /**
     * Sets a result back to sincronizado 0 so Select_no_sync_results returns it again.
     */
    protected static final String Update_rollback_result_SQLITE = "UPDATE pessoa_equipamento SET sincronizado = 0 WHERE codigo_ifponto = ?;";
    protected static final String Update_rollback_result_PGSQL  = "UPDATE ifmodulo_pessoa_equipamento SET sincronizado = 0 WHERE codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Update_rollback_result = new String[]{Update_rollback_result_SQLITE, Update_rollback_result_PGSQL};

    /**
     * Marks one biometric row synced by the bio_id from Select_no_sync_bios.
     */
    protected static final String Update_sync_bio_SQLITE = "UPDATE biometria SET sincronizado = 1 WHERE id = ?;";
    protected static final String Update_sync_bio_PGSQL  = "UPDATE ifmodulo_biometria SET sincronizado = 1 WHERE id = CAST(? AS INTEGER);";
    public static final String[] Update_sync_bio = new String[]{Update_sync_bio_SQLITE, Update_sync_bio_PGSQL};

    /**
     * Follows person, pessoa_nivel, then the equipamento_nivel of the same level, its intervals,
     * and the device, and returns one row per interval. Both forms give inicio and fim as seconds
     * since midnight. For example, 08:30:00 gives 8*3600 + 30*60 = 30600. A person with no level
     * on that device returns no rows.
     */
    protected static final String Select_intervalo_SQLITE = "SELECT i.nome, i.dia, CAST(strftime('%s', '1970-01-01 ' || inicio) AS INTEGER) as inicio, CAST(strftime('%s', '1970-01-01 ' || fim) AS INTEGER) as fim FROM pessoa p INNER JOIN pessoa_nivel pn ON p.id = pn.pessoa_id INNER JOIN equipamento_nivel en ON pn.nivel_id = en.nivel_id INNER JOIN intervalo_equipamento_nivel ien ON en.id = ien.equipamento_nivel_id INNER JOIN intervalo i ON i.id = ien.intervalo_id INNER JOIN equipamento e ON e.id = en.equipamento_id WHERE e.numero = ? AND p.codigo_ifponto = ?;";
    protected static final String Select_intervalo_PGSQL  = "SELECT i.nome, i.dia, CAST((3600 * EXTRACT(HOURS FROM inicio) + 60 * EXTRACT(MINUTES FROM inicio) + EXTRACT(SECONDS FROM inicio)) AS INTEGER) as inicio, CAST((3600 * EXTRACT(HOURS FROM fim) + 60 * EXTRACT(MINUTES FROM fim) + EXTRACT(SECONDS FROM fim)) AS INTEGER) as fim FROM ifmodulo_pessoa p INNER JOIN ifmodulo_pessoa_nivel pn ON p.id = pn.pessoa_id INNER JOIN ifmodulo_equipamento_nivel en ON pn.nivel_id = en.nivel_id INNER JOIN ifmodulo_intervalo_equipamento_nivel ien ON en.id = ien.equipamento_nivel_id INNER JOIN ifmodulo_intervalo i ON i.id = ien.intervalo_id INNER JOIN ifmodulo_equipamento e ON e.id = en.equipamento_id WHERE e.numero = CAST(? AS INTEGER) AND p.codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Select_intervalo = new String[]{Select_intervalo_SQLITE, Select_intervalo_PGSQL};

    protected static final String Select_dupla_passagem_SQLITE = "Select ev.datahora, inicio, fim From evento ev INNER JOIN equipamento e ON ev.equipamento_id = e.id INNER JOIN equipamento_nivel en ON en.equipamento_id = e.id INNER JOIN nivel n ON en.nivel_id = n.id INNER JOIN intervalo_equipamento_nivel ien ON ien.equipamento_nivel_id = en.id INNER JOIN intervalo i ON i.id = ien.intervalo_id where e.numero = ? AND ev.codigo = ? AND ev.datahora >= current_date;";
    /**
     * Returns today's events of the device numero and codigo whose time of day falls inside an
     * interval that also contains the current time. It gives the event time as reg and the
     * interval bounds as inicio and fim, all in seconds since midnight.
     */
    protected static final String Select_dupla_passagem_PGSQL  = "Select ev.datahora, 3600 * EXTRACT(HOURS FROM ev.datahora) + 60 * EXTRACT(MINUTES FROM ev.datahora) + EXTRACT(SECONDS FROM ev.datahora) as reg, 3600 * EXTRACT(HOURS FROM i.inicio) + 60 * EXTRACT(MINUTES FROM i.inicio) + EXTRACT(SECONDS FROM i.inicio) as inicio, 3600 * EXTRACT(HOURS FROM i.fim) + 60 * EXTRACT(MINUTES FROM i.fim) + EXTRACT(SECONDS FROM i.fim) as fim From ifmodulo_evento ev INNER JOIN ifmodulo_equipamento e ON ev.equipamento_id = e.id INNER JOIN ifmodulo_equipamento_nivel en ON en.equipamento_id = e.id INNER JOIN ifmodulo_nivel2 n ON en.nivel_id = n.id INNER JOIN ifmodulo_intervalo_equipamento_nivel ien ON ien.equipamento_nivel_id = en.id INNER JOIN ifmodulo_intervalo i ON i.id = ien.intervalo_id where ev.datahora >= current_date AND current_time > i.inicio AND current_time < i.fim AND ev.datahora::time > i.inicio AND ev.datahora::time < i.fim AND e.numero = CAST(? AS INTEGER) AND ev.codigo = CAST(? AS INTEGER);";
    public static final String[] Select_dupla_passagem = new String[]{Select_dupla_passagem_SQLITE, Select_dupla_passagem_PGSQL};

    /**
     * Placeholders are codigo, the device numero, then the person's codigo_ifponto. nsr, datahora
     * and the other columns not listed take their defaults.
     */
    protected static final String Insert_evento_online_SQLITE = "INSERT INTO evento (pessoa_id,equipamento_id, codigo) SELECT p.id, e.id, ? FROM pessoa p, equipamento e WHERE e.numero = ? AND p.codigo_ifponto = ?;";
    protected static final String Insert_evento_online_PGSQL  = "INSERT INTO ifmodulo_evento (pessoa_id,equipamento_id, codigo) SELECT p.id, e.id, CAST(? AS INTEGER) FROM ifmodulo_pessoa p, ifmodulo_equipamento e WHERE e.numero = CAST(? AS INTEGER) AND p.codigo_ifponto = CAST(? AS INTEGER);";
    public static final String[] Insert_evento_online = new String[]{Insert_evento_online_SQLITE, Insert_evento_online_PGSQL};

}
