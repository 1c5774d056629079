// Resolves the Android libraries of libs/pom.xml through Maven's resolver and flattens them (see the pom).
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.VersionRangeRequest
import org.apache.maven.artifact.versioning.ComparableVersion
import java.util.zip.ZipFile

def system = session.container.lookup(RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def words = { String key -> (project.properties[key] ?: '').trim().split(/\s+/).findAll { it } }
def caps = words('aar.caps').collectEntries { def kv = it.split('='); [(kv[0]): kv[1]] }
def skip = ~project.properties['aar.skip'].trim()
def target = new File(project.build.directory)
def aarDir = new File(target, 'aars')

// nothing to do when the last run flattened the same list
def stamp = new File(aarDir, 'stamp.txt')
def wanted = ['aar.roots', 'aar.testRoots', 'aar.caps', 'aar.skip'].collect { words(it).join(' ') }.join('\n') + new File(project.basedir, 'flatten.groovy').text
if (stamp.exists() && stamp.text == wanted && new File(target, 'classes/androidx').exists()) { log.info('Libraries already flattened'); return }

def newer = { String a, String b -> new ComparableVersion(a) > new ComparableVersion(b) }
def capOf = { String ga -> caps[ga] ?: caps[ga.split(':')[0]] }

def pick = { String g, String a, String v ->
    if (v.startsWith('[') || v.startsWith('(')) {
        def range = system.resolveVersionRange(rs, new VersionRangeRequest(new DefaultArtifact("$g:$a:$v"), repos, null))
        v = range.highestVersion.toString()
    }
    def cap = capOf("$g:$a")
    cap && newer(v, cap) ? cap : v
}

def walk = { List<String> roots ->
    def chosen = [:], deps = [:]
    def queue = roots.collect { it.split(':') as List }
    while (queue) {
        def (g, a, v) = queue.remove(0)
        def ga = "$g:$a"
        if (ga ==~ skip) continue
        v = pick(g, a, v)
        if (chosen[ga] && !newer(v, chosen[ga])) continue
        chosen[ga] = v
        def desc = system.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(new DefaultArtifact("$ga:$v"), repos, null))
        deps[ga] = []
        desc.dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }.each {
            def d = it.artifact
            deps[ga] << "${d.groupId}:${d.artifactId}"
            queue << [d.groupId, d.artifactId, d.version]
        }
    }
    [chosen, deps]
}

def packagingOf = { String ga, String v ->
    def (g, a) = ga.split(':')
    def pom = system.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, '', 'pom', v), repos, null)).artifact.file
    def p = new groovy.xml.XmlSlurper().parse(pom).packaging.text()
    p ?: 'jar'
}

def unzip = { File jar, File out, java.util.regex.Pattern keep ->
    new ZipFile(jar).withCloseable { z ->
        z.entries().findAll { !it.directory && it.name ==~ keep }.each { e ->
            def f = new File(out, e.name)
            f.parentFile.mkdirs()
            f.withOutputStream { o -> z.getInputStream(e).withCloseable { o << it } }
        }
    }
}
def flattenJar = { File jar, File out -> unzip(jar, out, ~/(?i)(?!META-INF\/.*\.(SF|RSA|DSA|EC)$|module-info\.class$|META-INF\/versions\/).*/) }

// What aapt v1 cannot read: <id> tags, format= on android: attrs, forward @id references, API > 29 folders
def fixRes = { File res ->
    if (!res.exists()) return
    res.eachDir { d ->
        def api = (d.name =~ /-v(\d+)/)
        if (api.find() && api.group(1).toInteger() > 29) { d.deleteDir(); return }
        d.eachFileMatch(~/.*\.xml/) { f ->
            def t = f.getText('UTF-8')
            def n = d.name.startsWith('values')
                ? t.replaceAll(/<id\s+name=("[^"]*")\s*(\/>|><\/id>)/, '<item type="id" name=$1/>')
                   .replaceAll(/(<attr\s+name="android:[^"]+")\s+format="[^"]*"/, '$1')
                   .replaceAll(/(<attr\s+)format="[^"]*"\s+(name="android:[^"]+")/, '$1$2')
                : t.replace('"@id/', '"@+id/')
            if (n != t) f.write(n, 'UTF-8')
        }
    }
}

def (mainChosen, mainDeps) = walk(words('aar.roots'))
def (testChosen, testDeps) = walk(words('aar.testRoots'))
testChosen.keySet().removeAll(mainChosen.keySet())

def order = []   // dependents first, for aapt's -S precedence
def seen = [] as Set
def visit
visit = { String ga -> if (seen.add(ga)) { (mainDeps[ga] ?: []).each { if (mainChosen[it]) visit(it) }; order.add(0, ga) } }
words('aar.roots').each { def p = it.split(':'); visit("${p[0]}:${p[1]}") }

aarDir.mkdirs()
def resDirs = [], rPackages = []
[[mainChosen, new File(target, 'classes')], [testChosen, new File(target, 'test-classes')]].each { chosen, out ->
    out.mkdirs()
    chosen.each { ga, v ->
        def packaging = packagingOf(ga, v)
        if (packaging == 'pom') return
        def (g, a) = ga.split(':')
        def ext = packaging == 'aar' ? 'aar' : 'jar'
        def file = system.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, '', ext, v), repos, null)).artifact.file
        if (ext == 'jar') { flattenJar(file, out); return }
        def dir = new File(aarDir, "${g}-${a}")
        dir.deleteDir()
        unzip(file, dir, ~/.*/)
        fixRes(new File(dir, 'res'))
        dir.eachFileRecurse { f -> if (f.name.endsWith('.jar') && (f.name == 'classes.jar' || f.parentFile.name == 'libs')) flattenJar(f, out) }
    }
}
order.each { ga ->
    def dir = new File(aarDir, ga.replace(':', '-'))
    if (!dir.exists()) return
    def res = new File(dir, 'res')
    if (res.exists()) resDirs << res.absolutePath
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists() && rtxt.length() > 0) {
        def pkg = new groovy.xml.XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
        rPackages << "$pkg ${rtxt.absolutePath}"
    }
}
new File(aarDir, 'res-dirs.txt').text = resDirs.join('\n') + '\n'
new File(aarDir, 'r-packages.txt').text = rPackages.join('\n') + '\n'
new File(aarDir, 'versions.txt').text = (mainChosen + testChosen).collect { k, v -> "$k:$v" }.sort().join('\n') + '\n'
log.info("Flattened ${mainChosen.size()} libraries, ${testChosen.size()} test-only; ${resDirs.size()} res folders")
stamp.text = wanted
