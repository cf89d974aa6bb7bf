#!/bin/sh
# Stand-in for the licence-manager kit's launcher (the vendor's tools can't be had here):
# runs the named tool from this folder with the rest of the arguments.
cd "$(dirname "$0")" || exit 1
tool=$1
shift
exec "./$tool" "$@"
