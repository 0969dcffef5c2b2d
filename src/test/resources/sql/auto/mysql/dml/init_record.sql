-- 测试：初始化数据，依赖建表SQL先执行
insert into ibps_db_upgrade_record(sha256_, create_time_, cause_) values ('init', now(), 'init data');
