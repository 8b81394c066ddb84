#!/bin/sh
# exits 0 when dot is on the PATH (ConfigurePanel search script)
command -v dot >/dev/null 2>&1
