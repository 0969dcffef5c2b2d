select sha256_ from ibps_db_upgrade_record where sha256_ = ?
