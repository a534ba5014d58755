#!/bin/sh
# Example domain start script: shows the options the server would start with.
echo "Starting WebLogic base_domain with JAVA_OPTIONS=${JAVA_OPTIONS}"
