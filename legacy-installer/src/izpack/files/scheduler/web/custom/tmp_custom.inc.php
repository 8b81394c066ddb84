<?php
// web interface settings written by the installer
define('SOS_LANG', 'en');
define('APP_SCHEDULER_HOST', 'localhost');
define('APP_SCHEDULER_PORT', '$schedulerPort');
define('APP_SCHEDULER_ID', '$schedulerId');
define('APP_CONNECTION_CLASS', '$databaseConnectionClass');
define('APP_CONNECTION_AUTH', '-host=$databaseHost:$databasePort -db=$databaseSchema -user=$databaseUser');
?>
