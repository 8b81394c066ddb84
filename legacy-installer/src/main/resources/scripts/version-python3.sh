#!/bin/sh
# prints the version of the python3 given as $1 (ConfigurePanel / ToolsPathPanel version check)
"$1" -c 'import sys; print("%d.%d.%d" % sys.version_info[:3])'
