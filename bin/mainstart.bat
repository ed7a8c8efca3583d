#!/bin/sh
# Starts the router from bin/ (the Linux form of the Windows start script, under the name the code runs).
cd "$(dirname "$0")"
exec java -Dfile.encoding=GB18030 -Dlog4j.configuration=file:../conf/log4j.properties \
  -Djavax.net.ssl.trustStore=../cert/trust.jks -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "../lib/*" com.symetor.wlpt.main.Router ../conf/server.properties
