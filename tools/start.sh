#!/usr/bin/env bash
# The start command: starts the app under Robolectric through the launcher intent, or opens the
# activity given as first argument with the extras that follow (name=value for a String,
# name:int=1, name:long=, name:double=, name:boolean=true), prints what the screen shows and saves
# a screenshot to target/start/. Settings: see README ("Settings"). Extra settings (-Dname=value,
# passed on to the test JVM as system properties) may follow in START_OPTS (e.g.
# START_OPTS="-Dsmartanalysis.IS_DEMO=true", or "-Dstart.user=" to start signed out).
# Usage: tools/start.sh [Activity [extras...]]
set -euo pipefail
cd "$(dirname "$0")/.."
props=()
if [ $# -gt 0 ]; then
	props+=("-Dstart.activity=$1")
	shift
	for arg in "$@"; do
		props+=("-Dstart.extra.${arg%%=*}=${arg#*=}")
	done
fi
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
	-Dsurefire.useFile=false "${props[@]}" ${START_OPTS:-}
