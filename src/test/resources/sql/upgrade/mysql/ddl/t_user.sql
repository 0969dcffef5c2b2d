-- 测试：升级建表
create table t_user (
	id_ bigint not null auto_increment,
	name_ varchar(64),
	code_ varchar(64),
	primary key (id_)
);
