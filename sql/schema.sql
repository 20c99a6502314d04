-- 框架使用的表（MariaDB），枚举值按名称存为 varchar

-- 配置项，ConfigService 启动时加入 Options
create table if not exists t_config (
	conf_key	varchar(128)	not null,
	conf_clazz	varchar(128)	not null,
	conf_value	varchar(1024)	not null,
	active		varchar(16)		not null default 'ACTIVE',
	conf_desc	varchar(256),
	platformed	varchar(16),
	create_time	datetime		default current_timestamp,
	update_time	datetime		default current_timestamp on update current_timestamp,
	primary key (conf_key)
) engine=InnoDB default charset=utf8mb4;

-- 参数映射，MappingService 以 channel.orig_clazz.orig_value 为键
create table if not exists t_mapping (
	id			bigint			not null auto_increment,
	channel		varchar(32)		not null,
	orig_clazz	varchar(64)		not null,
	orig_value	varchar(128)	not null,
	clazz		varchar(128)	not null,
	value		varchar(1024)	not null,
	remark		varchar(256),
	active		varchar(16)		not null default 'ACTIVE',
	create_time	datetime		default current_timestamp,
	update_time	datetime		default current_timestamp on update current_timestamp,
	primary key (id)
) engine=InnoDB default charset=utf8mb4;

-- 序列号，SequenceDao 按 name 加锁取号段
create table if not exists t_sequence (
	name		varchar(64)		not null,
	value		bigint			not null default 0,
	seq_max		bigint,
	create_time	datetime		default current_timestamp,
	update_time	datetime		default current_timestamp on update current_timestamp,
	primary key (name)
) engine=InnoDB default charset=utf8mb4;

-- 服务器主机结点号，ServerService 以 server.id 查询 host_name
create table if not exists t_server (
	host_name	varchar(64)		not null,
	server_no	int				not null,
	create_time	datetime		default current_timestamp,
	update_time	datetime		default current_timestamp on update current_timestamp,
	primary key (host_name)
) engine=InnoDB default charset=utf8mb4;

-- 批量任务配置，start_time 为 HHmmss
create table if not exists t_task_conf (
	task_id		bigint			not null,
	task_group	varchar(32)		not null,
	name		varchar(128)	not null,
	clazz		varchar(256)	not null,
	param		varchar(1024),
	start_time	varchar(6)		not null default '000000',
	active		varchar(16)		not null default 'ACTIVE',
	create_time	datetime		default current_timestamp,
	update_time	datetime		default current_timestamp on update current_timestamp,
	primary key (task_id)
) engine=InnoDB default charset=utf8mb4;

-- 任务依赖：task_id 在 dependent_id 成功后执行
create table if not exists t_task_dependent (
	task_id			bigint		not null,
	dependent_id	bigint		not null,
	create_time		datetime	default current_timestamp,
	update_time		datetime	default current_timestamp on update current_timestamp,
	primary key (task_id, dependent_id)
) engine=InnoDB default charset=utf8mb4;

-- 每日任务实例，end_time 为 HHmmss
create table if not exists t_task (
	date		varchar(8)		not null,
	task_id		bigint			not null,
	task_group	varchar(32)		not null,
	status		varchar(16)		not null,
	start_time	varchar(6),
	end_time	varchar(6),
	message		varchar(1024),
	params		text,
	create_time	datetime		default current_timestamp,
	update_time	datetime		default current_timestamp on update current_timestamp,
	primary key (date, task_id),
	key idx_task_group (date, task_group, status)
) engine=InnoDB default charset=utf8mb4;

-- 已登记的任务组
create table if not exists t_task_group (
	task_group	varchar(32)		not null,
	date		varchar(8)		not null,
	create_time	datetime		default current_timestamp,
	update_time	datetime		default current_timestamp on update current_timestamp,
	primary key (task_group, date)
) engine=InnoDB default charset=utf8mb4;

-- 任务组每日执行情况，getTaskDate 以 for update 锁定
create table if not exists t_task_date (
	date		varchar(8)		not null,
	task_group	varchar(32)		not null,
	status		varchar(16)		not null,
	task_cnt	int				not null default 0,
	success_cnt	int				not null default 0,
	failed_cnt	int				not null default 0,
	create_time	datetime		default current_timestamp,
	update_time	datetime		default current_timestamp on update current_timestamp,
	primary key (date, task_group)
) engine=InnoDB default charset=utf8mb4;
