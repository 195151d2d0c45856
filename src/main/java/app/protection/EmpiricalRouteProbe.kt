/*
 * Checks, for one empirical phase, whether public traffic leaves by the expected route. It fetches
 * a signed acknowledgement over HTTPS for each IP family in parallel, then sends raw DNS queries
 * to the runtime's resolvers. In stable mode every family and at least one resolver must answer,
 * and the acknowledged source addresses are returned. Otherwise nothing may answer, and any reply
 * is raised as a leak. fetchRouteResponse drives a minimal HTTP/1.1 exchange through readLine and
 * readBody, then passes the body to parseRouteAck, which checks the signed fields against the
 * command.
 */
package app.protection

import app.emoji.HaloUtils
import app.guard.OperationGuard
import app.halo.account.VpnCallbackAdapter
import app.halo.common.HaloSupportUtils
import app.common.util.AppUtils
import com.lightningflow.halo.vpn.HaloVpnService
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

object EmpiricalRouteProbe {
    /**
     * Matches exactly 86 URL-safe base64 characters with no padding, which is the length that 64
     * bytes encode to.
     */
    val pattern=Regex("^[A-Za-z0-9_-]{86}$")
    /**
     * These are fields the acknowledgement must echo unchanged from the command; parseRouteAck
     * compares each one with signed.get(it)==command.get(it).
     */
    val bindingField=setOf("agent_node_id","challenge_id","device_id","halo_id","network_epoch_id","phase","phase_sequence","policy_binding_sha256","selected_egress_node","session_id","tenant_id","transaction_id","window_ends_at","window_started_at")
    /**
     * This is the exact key set required in "signed", so any extra or missing key rejects the
     * acknowledgement.
     */
    val ackField=bindingField+setOf("challenge_sha256","family","observed_at","probe_id","purpose","schema","source_ip","witness_id","witness_key_id")
    /**
     * In stable mode it returns both families' source addresses; in kill-switch mode it returns
     * null, but only after confirming that no route probe and no DNS query got a reply.
     */
    fun probeRoute(command:HaloEmpiricalPhaseContext,runtime:ValidatedSdpnRuntime,stable:Boolean,protect:(Any)->Any?,bind:(Any)->Any?):HaloEmpiricalPublicEgress?{
        // Each family gets its own source built from the command's target; invoking it yields an
        // address string or null.
        val targets=listOf("ipv4" to command.probeTargets.ipv4,"ipv6" to command.probeTargets.ipv6).map{(family,target)->family to HaloEmpiricalRouteSource(protect as b4.l_2,family,target,command,stable)}
        // There is one thread per family, so both probes run at once; the linked map keeps ipv4
        // ahead of ipv6.
        val pool=Executors.newFixedThreadPool(targets.size);val results=linkedMapOf<String,String?>()
        // All futures are awaited before the first failure is rethrown.
        try{targets.map{(family,source)->family to pool.submit(Callable{source.invoke() as String?})}.map{(family,future)->family to runCatching{future.get()}}.forEach{(family,result)->results[family]=result.getOrElse{throw (it as? ExecutionException)?.cause?:it}}}finally{pool.shutdown()}
        // Stable mode expects every family to answer; kill-switch mode expects none to.
        require(if(stable) results.values.none{it==null} else results.values.none{it!=null}){if(stable)"sdpn_android_empirical_route_response_missing" else "sdpn_android_empirical_kill_switch_leaked_route"}
        // The success counter holds the number of well-formed DNS replies; in stable mode, the
        // first success skips the remaining servers.
        val qname=command.command.getString("dns_query_name");var success=0
        runtime.dnsServers.forEach{server->
            if(stable&&success>0)return@forEach
            // The record type follows the server's address family: 28 (AAAA) when the literal
            // contains ':', otherwise 1 (A).
            val query=buildDnsQuery(if(":" in server)28 else 1,qname)
            DatagramSocket().use { socket ->
                bind.invoke(socket)
                // The timeout is capped by the remaining window; for example, a stable probe with
                // 800 ms left waits 800 ms rather than 1500 ms.
                socket.soTimeout=minOf(if(stable)1500 else 500,command.remainingWindowMs().toInt())
                val target=InetSocketAddress(HaloUtils.parseNumericIpLiteral(server), 53)
                command.remainingWindowMs()
                socket.send(DatagramPacket(query, query.size, target))
                val response=ByteArray(4096)
                try {
                    val packet=DatagramPacket(response, response.size).also(socket::receive)
                    // A reply is accepted only if it holds a full 12-byte DNS header, echoes the
                    // query's two ID bytes, and has the response (QR) bit set.
                    require(packet.length>=12&&response[0]==query[0]&&response[1]==query[1]&&response[2].toInt() and 0x80!=0){"sdpn_android_empirical_dns_response_invalid"}
                    // A timeout leaves the counter unchanged and moves on to the next server,
                    // while a malformed reply throws at once.
                    success+=1
                } catch (_: SocketTimeoutException) {
                } finally {
                    // Both buffers are zeroed after every attempt, whether it succeeded, timed out
                    // or threw.
                    query.fill(0)
                    response.fill(0)
                }
            }
        }
        // In kill-switch mode every server was tried, so a single counted reply means DNS escaped.
        require(if(stable) success>0 else success==0){if(stable)"sdpn_android_empirical_dns_response_missing" else "sdpn_android_empirical_kill_switch_leaked_dns"}
        // Neither value can be null here, because the stable-mode check above already rejected
        // missing answers.
        return if(stable)HaloEmpiricalPublicEgress(requireNotNull(results["ipv4"]),requireNotNull(results["ipv6"])) else null
    }
    /**
     * Every label must be 1 to 63 letters, digits or hyphens, so an empty name or a trailing dot
     * is rejected. The header has a random ID, flags 0x0100 (recursion desired) and one question.
     * For example, "a.b" becomes 01 61 01 62 00, followed by the type and class 1.
     */
    fun buildDnsQuery(type:Int,name:String):ByteArray{require(name.split(*charArrayOf('.')).let{it.isNotEmpty()&&it.all{p->p.length in 1..63&&p.all{c->c.isLetterOrDigit()||c=='-'}}}){"sdpn_android_empirical_dns_name_invalid"};val id=SecureRandom().nextInt(65536);val labels=mutableListOf<Byte>();name.split(*charArrayOf('.')).forEach{p->labels.add(p.length.toByte());labels.addAll(p.toByteArray(Charsets.US_ASCII).toTypedArray())};val question=labels.toByteArray()+byteArrayOf(0);return byteArrayOf((id ushr 8).toByte(),id.toByte(),1,0,0,1,0,0,0,0,0,0)+question+byteArrayOf((type ushr 8).toByte(),type.toByte(),0,1)}
    /**
     * guard.check runs before connecting and again after the handshake. The raw socket is
     * protected and connected to the pre-resolved address, and TLS is then layered on it with SNI
     * and certificate checks against the URI host rather than that address.
     */
    @JvmStatic
    fun fetchRouteResponse(requested:ProbeTarget,timeout:Int,protect:(Any)->Any?,command:JSONObject,family:String,probeId:String,guard:OperationGuard):String{guard.check();val socket=Socket();socket.soTimeout=timeout;protect.invoke(socket);socket.connect(InetSocketAddress(requested.address,443),timeout);val tls=(SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(socket,requested.uri.host,443,true)as SSLSocket
        tls.soTimeout=timeout;val params=tls.sslParameters;params.endpointIdentificationAlgorithm="HTTPS";params.serverNames=listOf(SNIHostName(requested.uri.host));tls.sslParameters=params
        return tls.use {
        // "Connection: close" lets readBody read to end of stream when no length header is sent.
        tls.startHandshake();guard.check();tls.outputStream.write("GET ${requested.uri.rawPath} HTTP/1.1\r\nHost: ${requested.uri.host}\r\nAccept: application/json\r\nCache-Control: no-store\r\nConnection: close\r\nUser-Agent: Halo-SuperVPN-Android/9.0.63\r\n\r\n".toByteArray(Charsets.US_ASCII));tls.outputStream.flush()
        // Only an exact HTTP/1.1 200 status is accepted. consumed counts each line plus its CRLF,
        // so the status and headers together stay within 16 KiB.
        val input=BufferedInputStream(tls.inputStream);var consumed=0;val first=String(readLine(input),Charsets.US_ASCII);consumed+=first.length+2;require(first.startsWith("HTTP/1.1 200 ")||first=="HTTP/1.1 200"){"sdpn_android_empirical_route_response_invalid"};val headers=linkedMapOf<String,String>()
        // Header names are lowercased; a line without a colon, an empty name or a repeated name is
        // rejected, because put returns the earlier value. A blank line ends the header block.
        while(true){val raw=readLine(input);consumed+=raw.size+2;require(consumed<=16*1024){"sdpn_android_empirical_route_response_invalid"};if(raw.isEmpty())break;val line=String(raw,Charsets.US_ASCII);val colon=line.indexOf(':');require(colon>0&&headers.put(line.substring(0,colon).trim().lowercase(),line.substring(colon+1).trim())==null){"sdpn_android_empirical_route_response_invalid"}}
        parseRouteAck(readBody(input,headers),command,family,probeId)
    }}
    /**
     * The root must hold exactly "signed" and "signature". The signature must name ed25519 and the
     * command's witness key, and challenge_sha256 must equal the digest of the whole command.
     * observed_at must lie within the window, both ends included, and source_ip must be routable
     * for the family; that source is the result.
     */
    fun parseRouteAck(body:ByteArray,command:JSONObject,family:String,probeId:String):String{require(body.isNotEmpty()&&body.size<=32*1024){"sdpn_android_empirical_route_response_invalid"};val root=try{JSONObject(String(body))}catch(_:Exception){throw IllegalArgumentException("sdpn_android_empirical_route_response_invalid")};require(HaloSupportUtils.keySet(root)==setOf("signed","signature")){"sdpn_android_empirical_route_ack_binding_invalid"};val signed=root.getJSONObject("signed");val sig=root.getJSONObject("signature");require(HaloSupportUtils.keySet(signed)==ackField&&HaloSupportUtils.keySet(sig)==setOf("algorithm","key_id","value")&&sig.getString("algorithm")=="ed25519"&&sig.getString("key_id")==command.getString("witness_key_id")&&pattern.matches(sig.getString("value"))&&bindingField.all{signed.get(it)==command.get(it)}&&signed.getString("challenge_sha256")==EmpiricalCodec.signingDigest(HaloSupportUtils.jsonObjectToMap(command))&&signed.getString("family")==family&&signed.getString("probe_id")==probeId&&signed.getString("purpose")=="halo_sdpn_cloudflare_empirical_route_ack"&&signed.getString("schema")=="lightningflow.sdpn.cloudflare_empirical_route_ack.v3"&&signed.getString("witness_id")==command.getString("witness_id")&&signed.getString("witness_key_id")==command.getString("witness_key_id")&&Instant.parse(signed.getString("observed_at"))>=Instant.parse(command.getString("window_started_at"))&&Instant.parse(signed.getString("observed_at"))<=Instant.parse(command.getString("window_ends_at"))){"sdpn_android_empirical_route_ack_binding_invalid"};val source=signed.getString("source_ip");require(when(family){"ipv4"->HaloUtils.isRoutableIpv4(source);"ipv6"->HaloUtils.isRoutableIpv6(source);else->false}){"sdpn_android_empirical_route_source_invalid"};return source}
    /**
     * It uses the first server without ':', or else the last server, and returns false for an
     * empty list. Connecting the socket drops replies from other addresses, and only a well-formed
     * reply within two seconds yields true.
     */
    fun isDnsReachable(servers:List<String>,name:String,protect:VpnCallbackAdapter):Boolean{val query=buildDnsQuery(if(":" in(servers.firstOrNull{":" !in it}?:servers.lastOrNull()?:return false))28 else 1,name);DatagramSocket().use { socket ->
        protect.invoke(socket);socket.soTimeout=2000;val address=InetSocketAddress(HaloUtils.parseNumericIpLiteral(servers.firstOrNull{":" !in it}?:servers.lastOrNull()?:return false),53);socket.connect(address);socket.send(DatagramPacket(query, query.size, address));val buffer=ByteArray(1500);return try{val packet=DatagramPacket(buffer,buffer.size);socket.receive(packet);packet.length>=12&&buffer[0]==query[0]&&buffer[1]==query[1]&&buffer[2].toInt()and 0x80!=0}catch(_:SocketTimeoutException){false}
    }}
    // Reads one LF-terminated line, dropping a trailing CR.
    fun readLine(input:BufferedInputStream):ByteArray{val output=mutableListOf<Byte>();while(true){val next=input.read();require(next>=0){"sdpn_android_empirical_route_response_invalid"};if(next=='\n'.code)break;check(output.size<8192){"sdpn_android_empirical_route_response_invalid"};output.add(next.toByte())};if(output.lastOrNull()?.toInt()=='\r'.code)output.removeAt(output.lastIndex);return output.toByteArray()}
    /**
     * For a chunked body, each size line is hex with any ';' extension ignored, so "1a" means 26
     * bytes. The total is capped at 32 KiB, each chunk must end in CRLF, and after the zero chunk
     * any trailer lines are skipped until a blank line.
     */
    fun readBody(input:BufferedInputStream,headers:Map<String,String>):ByteArray=when(headers["transfer-encoding"]?.lowercase()){"chunked"->{val output=ByteArrayOutputStream();while(true){val length=String(readLine(input),Charsets.US_ASCII).substringBefore(';').trim().toIntOrNull(16)?:throw IllegalArgumentException("sdpn_android_empirical_route_response_invalid");require(length>=0&&output.size()+length<=32*1024){"sdpn_android_empirical_route_response_invalid"};if(length==0){while(readLine(input).isNotEmpty()){}
            break};val chunk=ByteArray(length);var offset=0;while(offset<length){val read=input.read(chunk,offset,length-offset);require(read>0){"sdpn_android_empirical_route_response_invalid"};offset+=read};output.write(chunk);require(input.read()=='\r'.code&&input.read()=='\n'.code){"sdpn_android_empirical_route_response_invalid"}};output.toByteArray()}
        // Without transfer-encoding, a numeric content-length from 1 to 32768 is read exactly. A
        // missing or non-numeric length reads to end of stream under the same cap, and any other
        // transfer-encoding is rejected.
        null->{headers["content-length"]?.toIntOrNull(10)?.let{length->require(length in 1..32*1024){"sdpn_android_empirical_route_response_invalid"};ByteArray(length).also{body->var offset=0;while(offset<length){val read=input.read(body,offset,length-offset);require(read>0){"sdpn_android_empirical_route_response_invalid"};offset+=read}}}?:ByteArrayOutputStream().also{output->val buffer=ByteArray(2048);while(true){val read=input.read(buffer);if(read<0)break;require(output.size()+read<=32*1024){"sdpn_android_empirical_route_response_invalid"};output.write(buffer,0,read)}}.toByteArray()}
        else -> throw IllegalArgumentException("sdpn_android_empirical_route_response_invalid")
    }
    /**
     * The URL must be https on the default port or 443, with no user info, query or fragment, and
     * a path under /v3/route/. field also selects the address family, so only "ipv4" or "ipv6" can
     * find an address; the first resolved address of that family is used.
     */
    fun probeTarget(command:JSONObject,service:HaloVpnService,field:String):ProbeTarget{val raw=URI(command.getString(field));val host=raw.host;require(raw.scheme=="https"&&raw.userInfo==null&&host!=null&&raw.port in listOf(-1,443)&&raw.rawQuery==null&&raw.rawFragment==null&&raw.rawPath.startsWith("/v3/route/")){"sdpn_android_empirical_probe_target_invalid"};return ProbeTarget(raw,AppUtils.resolveOuterAddresses(service,host,emptyList()).map{it.address}.firstOrNull{(field=="ipv4"&&it is Inet4Address)||(field=="ipv6"&&it is Inet6Address)}?:throw IllegalStateException("sdpn_android_empirical_${field}_target_unavailable"))}
}
