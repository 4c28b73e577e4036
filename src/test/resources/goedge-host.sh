#!/bin/sh
# Stands in for the Go Edge host program (libgoedge.so): the test fills in its Java and class path.
exec '@JAVA@' -cp '@CLASSPATH@' com.pelrovio.admin_rest.GoEdgeTestHost "$@"
