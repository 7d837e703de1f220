#!/bin/bash
# Stand-in for the maker's /opt/bratefen-scripts/stdioproxy.sh (iptables counters for comboTCP/iptables/IptablesMonitorThread).
# As a deployment would, it sets up the counting chains for the line ports of the server's startup properties
# (working folder, or $STARTUP_PROPERTIES): USAGELOGGING from OUTPUT counts what leaves each port (one rule for all
# packets, one for plain acks), USAGELOGGING_INPUT from INPUT what arrives at it. Then, for each "m" on stdin it
# answers with `iptables-save -c` of the filter table, framed by its two "#" lines; "q" (or the end of stdin) quits.
PROPS=${STARTUP_PROPERTIES:-config/last_startup.properties}
ACK="--tcp-flags FIN,SYN,RST,PSH,ACK ACK -m length --length 0:52"
for c in USAGELOGGING:OUTPUT USAGELOGGING_INPUT:INPUT; do
  iptables -N ${c%:*} 2>/dev/null || iptables -F ${c%:*}
  iptables -C ${c#*:} -j ${c%:*} 2>/dev/null || iptables -A ${c#*:} -j ${c%:*}
done
for p in $(sed -n 's/^line[0-9]*\.port *= *\([0-9]*\).*/\1/p' "$PROPS"); do
  iptables -A USAGELOGGING -p tcp --sport $p
  iptables -A USAGELOGGING -p tcp --sport $p $ACK
  iptables -A USAGELOGGING_INPUT -p tcp --dport $p
  iptables -A USAGELOGGING_INPUT -p tcp --dport $p $ACK
done
while read -r -n 1 c; do
  case $c in
    m) iptables-save -c -t filter | grep -v '^# Warning' ;;
    q) exit 0 ;;
  esac
done
