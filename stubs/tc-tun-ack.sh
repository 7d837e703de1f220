#!/bin/sh
# Stand-in for the maker's tc-tun-ack.sh (run by F2SBekhoWorker with ENABLE_TC, found on the PATH): shapes the tun device.
# tc-tun-ack.sh setup <dev> <rate> <ackRate> <bulkRate> <ceil> (kbit/s): an htb root with one class at <rate> up to
# <ceil>, split into a class for plain TCP acks (<ackRate>, first served) and one for everything else (<bulkRate>).
[ "$1" = setup ] && [ $# -eq 6 ] || { echo "usage: $0 setup <dev> <rate> <ackRate> <bulkRate> <ceil>" >&2; exit 2; }
D=$2
tc qdisc del dev $D root 2>/dev/null
tc qdisc add dev $D root handle 1: htb default 20 &&
tc class add dev $D parent 1: classid 1:1 htb rate $3kbit ceil $6kbit &&
tc class add dev $D parent 1:1 classid 1:10 htb rate $4kbit ceil $6kbit prio 0 &&
tc class add dev $D parent 1:1 classid 1:20 htb rate $5kbit ceil $6kbit prio 1 &&
tc filter add dev $D parent 1: protocol ip prio 10 u32 match ip protocol 6 0xff match u8 0x05 0x0f at 0 \
  match u16 0x0000 0xffc0 at 2 match u8 0x10 0xff at 33 flowid 1:10 &&
echo "tc-tun-ack: $D shaped at $3kbit (acks $4kbit, bulk $5kbit, ceil $6kbit)"
