#!/bin/bash
# The start command: brings up the backend and the stand-ins, then runs the app under Robolectric until
# the login form shows (com.calnelix.start.StartApp): it prints the texts on the screen and saves a
# picture of the window to target/start/screen.png.
set -e
cd "$(dirname "$0")/.."
bash stubs/backend/start.sh
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
