#!/bin/sh
# The start script WLPTMainDlg runs and shows the output of: starts the router as mainstart.bat does.
# WLPTMainDlg reads that output in its own default charset (the locale's, UTF-8), so the router
# writes its console in UTF-8 here instead of GB18030.
cd "$(dirname "$0")"
JAVA_TOOL_OPTIONS="-Dsun.stdout.encoding=UTF-8 -Dsun.stderr.encoding=UTF-8" exec ./mainstart.bat 2>&1
