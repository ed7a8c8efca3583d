#!/bin/sh
# Starts the router from bin/ (the Linux form of the Windows start script, under the name the code runs).
# java.library.path: the bank's comm libraries (the C stand-in in ../lib) and Sigar's (Debian's libhyperic-sigar-java);
# javax.net.ssl.keyStore: the client certificate those comm libraries present (COMM_TYPE 0 and 1).
cd "$(dirname "$0")"
exec java -Dfile.encoding=GB18030 -Dlog4j.configuration=file:../conf/log4j.properties \
  -Djavax.net.ssl.trustStore=../cert/trust.jks -Djavax.net.ssl.trustStorePassword=changeit \
  -Djavax.net.ssl.keyStore=../cert/client.pfx -Djavax.net.ssl.keyStorePassword=123456 \
  -Djava.library.path=../lib:/usr/lib/jni \
  -cp "../lib/*" com.symetor.wlpt.main.Router ../conf/server.properties
