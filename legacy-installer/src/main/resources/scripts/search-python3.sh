#!/bin/sh
# exits 0 when python3 is on the PATH (ConfigurePanel search script)
command -v python3 >/dev/null 2>&1
