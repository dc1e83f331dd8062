#!/bin/sh
# Stand-in for the measuring device's helper program: start.sh links it on PATH under the name the
# program starts, "C:\Program Files\E-Protokolle\WFEGossenClient.exe"; runs GossenClient.java.
exec java "$(dirname "$(readlink -f "$0")")/GossenClient.java"
