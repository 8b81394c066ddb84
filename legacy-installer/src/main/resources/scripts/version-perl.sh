#!/bin/sh
# prints the version of the perl given as $1 (ConfigurePanel / ToolsPathPanel version check)
"$1" -e 'print "$]\n"'
