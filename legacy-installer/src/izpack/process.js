// process.js <image name> check
// Prints how many running processes have the given image name (Windows Script Host, JScript);
// ValidatedInfoPanel treats any output other than 0 as "the program is running".
var name = WScript.Arguments(0);
var action = WScript.Arguments(1);
var wmi = GetObject("winmgmts:\\\\.\\root\\cimv2");
var procs = new Enumerator(wmi.ExecQuery("SELECT * FROM Win32_Process WHERE Name = '" + name + "'"));
var count = 0;
for (; !procs.atEnd(); procs.moveNext())
{
    count++;
}
if (action == "check")
{
    WScript.Echo(count);
}
