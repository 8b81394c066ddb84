#!/bin/sh
# exits 0 when perl is on the PATH (ConfigurePanel search script)
command -v perl >/dev/null 2>&1
