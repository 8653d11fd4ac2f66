-- Tabelas ifmodulo_* do banco do ifPonto para DBM=PGSQL (as de rep.sql, na forma do PostgreSQL).
-- O ConnectJDBC nao cria nada no PostgreSQL: psql -h 127.0.0.1 -d <banco> -f ifmodulo.sql
CREATE TABLE ifmodulo_equipamento (
	id SERIAL PRIMARY KEY,
	dtupdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	codigo_ifponto INTEGER NOT NULL UNIQUE,
	numero INTEGER NOT NULL DEFAULT 0,
	modelo TEXT NOT NULL DEFAULT '',
	nome TEXT NOT NULL DEFAULT '',
	ip TEXT NOT NULL DEFAULT '',
	porta INTEGER NOT NULL DEFAULT 0,
	login TEXT NOT NULL DEFAULT '',
	senha TEXT NOT NULL DEFAULT '',
	config JSON NOT NULL DEFAULT '{}',
	status JSON NOT NULL DEFAULT '{}',
	nsr INTEGER,
	siin_nsr INTEGER,
	timediff INTEGER NOT NULL DEFAULT 0,
	ativo INTEGER NOT NULL DEFAULT 1);

CREATE TABLE ifmodulo_pessoa (
	id SERIAL PRIMARY KEY,
	dtupdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	codigo_ifponto INTEGER NOT NULL UNIQUE,
	nome TEXT NOT NULL DEFAULT '',
	pis TEXT NOT NULL DEFAULT '',
	cpf TEXT,
	id_ifponto TEXT NOT NULL DEFAULT '',
	verificar_biometria INTEGER NOT NULL DEFAULT 1,
	login TEXT,
	senha TEXT);

CREATE TABLE ifmodulo_pessoa_equipamento (
	id SERIAL PRIMARY KEY,
	dtupdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	equipamento_id INTEGER NOT NULL,
	pessoa_id INTEGER NOT NULL,
	codigo_ifponto INTEGER NOT NULL DEFAULT 0,
	operacao TEXT NOT NULL DEFAULT 'incluir',
	-- 1 espera, 2 processando, 3 ok, 4 erro
	situacao INTEGER NOT NULL DEFAULT 1,
	descricao TEXT NOT NULL DEFAULT '',
	sincronizado INTEGER NOT NULL DEFAULT 0,
	UNIQUE(equipamento_id, pessoa_id));

CREATE TABLE ifmodulo_cartao (
	id SERIAL PRIMARY KEY,
	dtupdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	pessoa_id INTEGER NOT NULL,
	numero INTEGER NOT NULL UNIQUE,
	tipo TEXT NOT NULL DEFAULT '',
	tecnologia TEXT NOT NULL DEFAULT '',
	hrinicio TIMESTAMP,
	hrfim TIMESTAMP,
	liberador INTEGER NOT NULL DEFAULT 0,
	ativo INTEGER NOT NULL DEFAULT 1,
	json TEXT);

CREATE TABLE ifmodulo_biometria (
	id SERIAL PRIMARY KEY,
	dtupdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	pessoa_id INTEGER NOT NULL,
	template TEXT NOT NULL DEFAULT '',
	vendor TEXT NOT NULL DEFAULT 'unknown',
	encode TEXT NOT NULL DEFAULT 'b64',
	json TEXT,
	sincronizado INTEGER NOT NULL DEFAULT 0);

CREATE SEQUENCE evento_id_seq;
CREATE TABLE ifmodulo_evento (
	id INTEGER PRIMARY KEY DEFAULT nextval('evento_id_seq'),
	dtupdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	pessoa_id INTEGER,
	equipamento_id INTEGER NOT NULL,
	nsr INTEGER,
	afd TEXT NOT NULL DEFAULT '',
	tipo_afd INTEGER NOT NULL DEFAULT 3,
	datahora TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	descricao TEXT NOT NULL DEFAULT '',
	tipo_evento INTEGER NOT NULL DEFAULT -1,
	codigo INTEGER NOT NULL DEFAULT 0,
	sincronizado INTEGER NOT NULL DEFAULT 0,
	UNIQUE(equipamento_id, nsr));
ALTER SEQUENCE evento_id_seq OWNED BY ifmodulo_evento.id;

CREATE TABLE ifmodulo_nivel2 (
	id SERIAL PRIMARY KEY,
	dtupdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	nome TEXT NOT NULL DEFAULT '' UNIQUE,
	descricao TEXT NOT NULL DEFAULT '',
	codigo_ifponto INTEGER NOT NULL);

CREATE TABLE ifmodulo_equipamento_nivel (
	id SERIAL PRIMARY KEY,
	dtupdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	nivel_id INTEGER NOT NULL,
	equipamento_id INTEGER NOT NULL,
	codigo_ifponto INTEGER NOT NULL,
	UNIQUE(nivel_id, equipamento_id));

CREATE TABLE ifmodulo_pessoa_nivel (
	id SERIAL PRIMARY KEY,
	dtupdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	pessoa_id INTEGER NOT NULL,
	nivel_id INTEGER NOT NULL,
	dtinicio TIMESTAMP NULL,
	dtfim TIMESTAMP NULL,
	UNIQUE(nivel_id, pessoa_id));

CREATE TABLE ifmodulo_intervalo (
	id SERIAL PRIMARY KEY,
	dtupdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	nome TEXT NOT NULL DEFAULT '' UNIQUE,
	inicio TIME NOT NULL,
	fim TIME NOT NULL,
	-- soma de: 1 todo dia, 2 domingo, 4 segunda, 8 terca, 16 quarta, 32 quinta, 64 sexta, 128 sabado, 256 feriado
	dia INTEGER NOT NULL DEFAULT 1,
	codigo_ifponto INTEGER NOT NULL,
	UNIQUE(inicio, fim, dia));

CREATE TABLE ifmodulo_intervalo_equipamento_nivel (
	id SERIAL PRIMARY KEY,
	dtupdated TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
	intervalo_id INTEGER NOT NULL,
	equipamento_nivel_id INTEGER NOT NULL,
	sentido CHAR(1) DEFAULT 'A' NOT NULL,
	UNIQUE(intervalo_id, equipamento_nivel_id));
