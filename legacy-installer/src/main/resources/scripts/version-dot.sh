#!/bin/sh
# prints the version of the Graphviz dot given as $1 ("dot - graphviz version 2.43.0 (0)")
"$1" -V 2>&1 | sed 's/.*version //'
