// Copies the sources that compile into the build, runs aapt over the app's and the libraries' res (R for
// the app and for every library package, the resource APK), and tells Robolectric where they are.
def base = project.basedir
def target = new File(project.build.directory)
def root = new File(base, '..').canonicalFile
def aars = new File(root, 'libs/target/aars')

// the sources, less the excluded list
def src = new File(root, 'src/main/java')
def out = new File(target, 'app-src')
out.deleteDir()
def excluded = (project.properties['app.excluded'] ?: '').trim().split(/\s+/).findAll { it }
src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = src.toPath().relativize(f.toPath()).toString()
    if (excluded.any { rel == it || rel.startsWith(it + '/') }) return
    def to = new File(out, rel)
    to.parentFile.mkdirs()
    to.bytes = f.bytes
}

// aapt
def gen = new File(target, 'generated-sources/r')
def symbols = new File(target, 'r')
[gen, symbols].each { it.deleteDir(); it.mkdirs() }
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', "$root/src/main/AndroidManifest.xml",
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen.path, '-F', apk.path,
           '--output-text-symbols', symbols.path, '-A', "$root/src/main/assets", '-S', "$root/src/main/res"]
new File(aars, 'res-dirs.txt').eachLine { if (it.trim()) cmd += ['-S', it.trim()] }
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessOutput(System.out, err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n$err")

// R of each library package, with the app's ids
def app = [:]
def line = ~/(int(?:\[\])?) (\w+) (\w+) (.*)/
new File(symbols, 'R.txt').eachLine { l -> def m = l =~ line; if (m) app["${m[0][2]}/${m[0][3]}"] = [m[0][1], m[0][4]] }
new File(aars, 'r-packages.txt').eachLine { l ->
    if (!l.trim()) return
    def (pkg, rtxt) = l.trim().split(' ')
    if (pkg == 'com.obvotec.agylia.agylia') return
    def types = [:].withDefault { [] }
    new File(rtxt).eachLine { r -> def m = r =~ line; if (m) { def k = "${m[0][2]}/${m[0][3]}"; if (app[k]) types[m[0][2]] << [m[0][3], app[k]] } }
    def java = new StringBuilder("package $pkg;\n\npublic final class R {\n")
    types.each { type, entries ->
        java << "  public static final class $type {\n"
        entries.unique { it[0] }.each { name, v ->
            java << (v[0] == 'int' ? "    public static final int $name = ${v[1]};\n" : "    public static final int[] $name = ${v[1]};\n")
        }
        java << "  }\n"
    }
    java << "}\n"
    def f = new File(gen, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = java.toString()
}
project.addCompileSourceRoot(gen.path)

// where Robolectric finds the manifest and resources
def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=$root/src/main/AndroidManifest.xml\nandroid_resource_apk=${apk.path}\nandroid_custom_package=com.obvotec.agylia.agylia\n"
