/*
 * Lists the app's network tools as enum constants, each pairing string resource IDs for a title,
 * detail text and input label with a plain example input. Declaration order fixes each constant's
 * ordinal and position in entries, so reordering changes anything relying on those.
 */
package com.ralrero.telcoaio.android

import androidx.annotation.StringRes

enum class Tool(
    @StringRes val title: Int,
    @StringRes val detail: Int,
    @StringRes val inputLabel: Int,
    val example: String,
) {
    SUBNET(R.string.subnet, R.string.subnet_detail, R.string.cidr, "192.168.1.42/24"),
    DNS(R.string.dns, R.string.lookup_dns_detail, R.string.domain, "example.com"),
    REVERSE(R.string.reverse, R.string.lookup_reverse_detail, R.string.address, "8.8.8.8"),
    PUBLIC_IP(R.string.public_ip, R.string.lookup_public_detail, R.string.address, ""),
    HTTP(R.string.http, R.string.http_detail, R.string.url, "https://example.com"),
    TLS(R.string.tls, R.string.tls_detail, R.string.host, "example.com:443"),
    DNS_BENCHMARK(R.string.lookup_benchmark, R.string.lookup_benchmark_detail, R.string.domain, "example.com"),
    WHOIS(R.string.lookup_whois, R.string.lookup_whois_detail, R.string.lookup_registry_input, "example.com"),
    IPV6(R.string.lookup_ipv6, R.string.lookup_ipv6_detail, R.string.address, ""),
    /**
     * From here on, every entry uses R.string.host as its input label and route_ or desc_
     * resources for its title and detail.
     */
    PING(R.string.route_ping, R.string.desc_ping, R.string.host, ""),
    TRACEROUTE(R.string.route_traceroute, R.string.desc_traceroute, R.string.host, ""),
    MTR(R.string.route_mtr, R.string.desc_mtr, R.string.host, ""),
    SPEED_TEST(R.string.route_speed_test, R.string.desc_speed_test, R.string.host, ""),
    GLOBAL_PING(R.string.route_global_ping, R.string.desc_global_ping, R.string.host, ""),
    PORT_SCAN(R.string.route_port_scan, R.string.desc_port_scan, R.string.host, ""),
    SERVICE_MONITOR(R.string.route_service_monitor, R.string.desc_service_monitor, R.string.host, ""),
    NETWORK_INFO(R.string.route_network_info, R.string.desc_network_info, R.string.host, ""),
    BONJOUR(R.string.route_bonjour, R.string.desc_bonjour, R.string.host, ""),
    NETWORK_WATCH(R.string.route_network_watch, R.string.desc_network_watch, R.string.host, ""),
    WOL(R.string.route_wol, R.string.desc_wol, R.string.host, ""),
    PING_SWEEP(R.string.route_ping_sweep, R.string.desc_ping_sweep, R.string.host, ""),
    LAN_SCAN(R.string.route_lan_scan, R.string.desc_lan_scan, R.string.host, ""),
}
